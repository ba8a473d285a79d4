/*
 * Builds a per-guest service holding that guest's follow model. On creation it views the project's
 * followers map for as long as this service lives. Each entry goes to FollowersView together with
 * this guest's client id.
 */
package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.ide.model.FollowModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.GuestProjectSession

// A guest's model of who follows it and whom it follows
class BackendUsersHost(session: GuestProjectSession) : LifetimedService() {
  val clientId: ClientId = session.clientId
  val model = FollowModel()

  init {
    val followMeManager = FollowMeManager.getInstance(session.project)
    followMeManager.followers.view(serviceLifetime, FollowersView(clientId, this, followMeManager))
  }
}
