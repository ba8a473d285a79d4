/*
 * Checks that write actions taken by several clients reach a guest as one WriteLockInfo. Each
 * other writer gets a display name and an index in first-seen order. The sequence lists writer
 * indexes with consecutive repeats merged, and the guest's own actions are left out. The guest's
 * writeLockAcquired signal is advised before the session is registered.
 */
package com.jetbrains.rdserver.internal

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.ide.model.WriteLockHolderToIndex
import com.jetbrains.rd.ide.model.WriteLockInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.clientscope.SessionHost
import com.jetbrains.rdserver.clientscope.waitUntil
import com.jetbrains.rdserver.core.GuestProjectSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class BackendWriteLocksMonitorTest {
  @Test
  fun `a guest learns who else took the write lock, merged, in order`() {
    val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    val project = Project(Path.of("."))
    val alice = GuestProjectSession(ClientId("alice"), project)
    val bob = ClientId("bob")
    // Bob's display name "Bob" comes from the session host's user map. The local client appears as
    // "Host".
    SessionHost.getInstance(project).users[bob] = RdUserModel("Bob")
    val received = CopyOnWriteArrayList<WriteLockInfo>()
    alice.solution.writeLockAcquired.advise(Lifetime.Eternal) { received += it }
    project.clientSessions.registerSession(alice)

    // Writers host, host, Bob, alice, host produce Host = 0 and Bob = 1. The first two host
    // actions merge into a single 0 and alice's own action is skipped, giving the sequence 0, 1,
    // 0.
    for (writer in listOf(ClientId.localId, ClientId.localId, bob, alice.clientId, ClientId.localId)) {
      ClientId.withClientId(writer) { app.runWriteAction {} }
    }

    // Delivery is asynchronous, so the test waits. single then asserts that all five actions
    // arrived as exactly one batch.
    waitUntil { received.isNotEmpty() }
    assertEquals(WriteLockInfo(listOf(WriteLockHolderToIndex("Host", 0), WriteLockHolderToIndex("Bob", 1)), listOf(0, 1, 0)), received.single())
  }
}
