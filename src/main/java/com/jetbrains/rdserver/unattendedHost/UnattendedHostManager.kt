package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.clientscope.CertificateIdentity
import com.jetbrains.rdserver.connection.ConnectionState
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture

class UnattendedHostManager {
    // The host is started unattended with -Drdserver.unattended=true
    val isUnattendedMode: Boolean = java.lang.Boolean.getBoolean("rdserver.unattended")

    // An unattended host takes its guests on the direct address alone
    val isConnectibleViaDirectOnly: Boolean
        get() = isUnattendedMode

    // Its controller's requests are served while the host runs
    val controlModel = ControlModel().also { if (isUnattendedMode) it.onProtocol(Lifetime.Eternal) }

    /**
     * Port 0 takes any free port. The socket listens on loopback only, with a backlog of 50, from
     * the moment the manager is created.
     */
    private val directSocket = if (isUnattendedMode) ServerSocket(0, 50, InetAddress.getLoopbackAddress()) else null

    /**
     * Null outside unattended mode.
     */
    val remoteDevConnectionAddress: Pair<InetAddress, Int>?
        get() = directSocket?.let { it.inetAddress to it.localPort }

    // The guest that joined first controls the host
    fun isControllerClientId(clientId: ClientId): Boolean =
        ClientSessionsManager.getAppSessions(false).firstOrNull()?.clientId == clientId

    // Nobody attends the host to ask: every guest is let in; the link's token is not checked
    fun shouldAutomaticallyAcceptGuest(project: Project, guest: CertificateIdentity): CompletableFuture<ConnectionState> =
        CompletableFuture.completedFuture(ConnectionState.CONNECTED)

    /**
     * With no app sessions no client matches, so this is false.
     */
    fun isUnderControllerClientId(): Boolean = isControllerClientId(ClientId.current)

    companion object {
        fun getInstance(): UnattendedHostManager = ApplicationManager.getApplication().getService(UnattendedHostManager::class.java)
    }
}
