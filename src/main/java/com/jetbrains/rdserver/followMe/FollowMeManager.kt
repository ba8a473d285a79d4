/*
 * Tracks who follows whom in a project. follow ends the follower's earlier follow and opens a
 * nested project lifetime. It records the pair in followers, and in fullSync when asked. It
 * subscribes a FollowMeSynchronizer to file editor events under that lifetime. Terminating the
 * lifetime, through unregisterFollower or the project's end, removes both records and the
 * subscription.
 */
package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdserver.clientscope.SessionHost
import com.jetbrains.rdserver.editors.FollowMeSynchronizer
import java.util.concurrent.ConcurrentHashMap

class FollowMeManager(private val project: Project) {
  // Each follower and whom it follows
  val followers = ViewableMap<ClientId, ClientId>()
  /**
   * Holds the lifetime of each follower's current follow; a key is present only while that
   * follower follows someone.
   */
  private val following = ConcurrentHashMap<ClientId, LifetimeDefinition>()
  /**
   * Holds the (follower, followed) pairs with full sync on.
   */
  private val fullSync = ConcurrentHashMap.newKeySet<Pair<ClientId, ClientId>>()

  val users: Map<ClientId, RdUserModel>
    get() = SessionHost.getInstance(project).users

  // The user of a client in the session: the host's own or a guest's
  fun getUser(clientId: ClientId): RdUserModel = users[clientId] ?: error("No user for $clientId")

  // With full sync the follower keeps following whatever it selects
  fun follow(who: ClientId, whom: ClientId, fullSync: Boolean) {
    // Ending the old follow first runs its termination, which removes its followers entry before
    // the new one is put, so a follower follows one user at a time.
    unregisterFollower(who)
    val lifetime = project.lifetime.createNested().also { following[who] = it }
    if (fullSync) this.fullSync += who to whom
    followers[who] = whom
    // The same pair is removed from fullSync here, so isFullSyncBetween turns false once the
    // follow ends.
    lifetime.onTermination {
      this.fullSync -= who to whom
      followers.remove(who)
    }
    // Bound to the follow's lifetime, so the synchronizer stops hearing editor events when the
    // follow ends.
    project.messageBus.subscribe(lifetime, FileEditorManagerListener.FILE_EDITOR_MANAGER, FollowMeSynchronizer(lifetime, who, whom, project))
  }

  fun isFullSyncBetween(who: ClientId, whom: ClientId): Boolean = (who to whom) in fullSync

  fun unregisterFollower(who: ClientId) {
    // For a client that follows no one, remove returns null and nothing happens.
    following.remove(who)?.terminate()
  }

  companion object {
    fun getInstance(project: Project): FollowMeManager = project.getService(FollowMeManager::class.java)
  }
}
