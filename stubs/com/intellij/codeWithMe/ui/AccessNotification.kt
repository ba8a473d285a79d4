// Stand-in for the host IDE's access notification: each one shown is recorded, and the host user's answer completes it.
package com.intellij.codeWithMe.ui

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

object AccessNotification {
  class Shown(val clientId: String, val fingerprint: String, val knownFingerprint: String?, val answer: CompletableFuture<Boolean?>)

  val shown = CopyOnWriteArrayList<Shown>()

  fun showNewAccessNotification(project: Project, lifetime: Lifetime, clientId: String, fingerprint: String,
                                knownFingerprint: String?): CompletableFuture<Boolean?> =
    CompletableFuture<Boolean?>().also { shown += Shown(clientId, fingerprint, knownFingerprint, it) }
}
