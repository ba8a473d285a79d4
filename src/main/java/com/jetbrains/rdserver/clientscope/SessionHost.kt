/*
 * Admits guests to the project's shared session and keeps them until they leave or the session
 * ends. Each connection gets a wire that is handed to the guest's acceptor. Once both the wire's
 * status and the acceptor's handshake are in, the guest joins, is turned away, or has its acceptor
 * dropped. join registers the guest's client sessions, user and fingerprint, and leave undoes
 * them. Once the session's lifetime ends, new connections are closed.
 */
package com.jetbrains.rdserver.clientscope

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.rd.platform.codeWithMe.certificates.HostCertificate
import com.jetbrains.rd.platform.codeWithMe.g.z
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicConnection
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicStreamTransport
import com.jetbrains.rd.platform.codeWithMe.protocol.CodeWithMeWire
import com.jetbrains.rd.platform.codeWithMe.protocol.WireConnectStatus
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.binding.GuestSessionTerminator
import com.jetbrains.rdserver.connection.ConnectionState
import com.jetbrains.rdserver.connection.GuestWireAcceptor
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

// The project's session: guests' connections come in here, and the guests admitted share it until it ends
class SessionHost(val project: Project) {
    val sessionModel = z.Q.g(project)
    /**
     * The status last reported by the session model; null until the first report.
     */
    val statusHolder = Ref.ObjectRef<CWMSessionStatus?>()
    /**
     * The message for the session's end, set just before the session's lifetime is ended.
     */
    val messageHolder = Ref.ObjectRef<String?>()

    // The host's own user and each admitted guest
    val users = ViewableMap<ClientId, RdUserModel>()
    /**
     * One acceptor per guest client id, reused by every connection of that guest until it is
     * dropped.
     */
    private val acceptors = ConcurrentHashMap<String, GuestWireAcceptor>()

    init {
        // disconnectGuests skips the host's own user, entered here first.
        users[ClientId.localId] = RdUserModel(ClientId.localId.value)
        sessionModel.z().advise(project.lifetime) { status ->
            statusHolder.element = status
            // A stopped free session or an expired licence ends the session
            if (status == CWMSessionStatus.FREE_SESSION_STOPPED || status == CWMSessionStatus.EXPIRED) {
                messageHolder.element = CodeWithMePluginBundle.message("session.ended")
                sessionModel.lifetime().terminate()
            }
        }
        // However the session's lifetime ends, GuestSessionTerminator runs with this host.
        sessionModel.lifetime().onTermination(GuestSessionTerminator(this)::run)
    }

    fun acceptConnection(connection: QuicConnection, transportType: TransportType, hostCertificate: HostCertificate,
                         onConnectionLifetimeTermination: ((InetSocketAddress) -> Unit)?) {
        // Registered before the alive check below, so it is in place even for a connection that is
        // turned away.
        onConnectionLifetimeTermination?.let { connection.lifetime.onTermination { it(connection.remoteAddress) } }
        // Once the session has ended no guest comes in
        if (!sessionModel.lifetime().isAlive) return connection.close()
        // The peer name serves as both the client id and the common name.
        val identity = CertificateIdentity(connection.peerName, connection.peerName, connection.peerFingerprint)
        val acceptor = acceptors.getOrPut(identity.clientId) {
            GuestWireAcceptor(project, identity, UnattendedHostManager.getInstance().isUnattendedMode)
        }
        val wire = CodeWithMeWire("$transportType ${connection.remoteAddress}", QuicStreamTransport(connection))
        // The handshake state is checked first. DISCONNECTED closes the wire and drops the
        // acceptor, so the guest's next connection gets a new one. A failed wire alone is closed
        // and the acceptor kept. Otherwise the guest joins, and leaves when the connection's
        // lifetime ends.
        acceptor.acceptWire(wire, identity).thenAcceptBoth(acceptor.handshakeFuture) { status, (_, state) ->
            when {
                state == ConnectionState.DISCONNECTED -> wire.close().also { acceptors.remove(identity.clientId)?.terminate() }
                status == WireConnectStatus.Failure -> wire.close()
                else -> join(identity).also { connection.lifetime.onTermination { leave(it) } }
            }
        }
    }

    private fun join(identity: CertificateIdentity): ClientId {
        val clientId = ClientId(identity.clientId)
        // The fingerprint goes under the common name, where GuestAccessSettings.getFingerprint
        // reads it.
        GuestAccessSettings.getInstance(project).fingerprints[identity.commonName] = identity.fingerprint
        ApplicationManager.getApplication().clientSessions.registerSession(GuestAppSession(clientId))
        project.clientSessions.registerSession(GuestProjectSession(clientId, project))
        users[clientId] = RdUserModel(identity.commonName).also { UserManager.getInstance(project).users.add(it) }
        return clientId
    }

    // The guest leaves the session: its wires are closed and its client sessions go
    private fun leave(clientId: ClientId) {
        acceptors.remove(clientId.value)?.terminate()
        users.remove(clientId)?.let { UserManager.getInstance(project).users.remove(it) }
        ApplicationManager.getApplication().clientSessions.unregisterSession(clientId)
        project.clientSessions.unregisterSession(clientId)
    }

    // Closes every guest's wires; the guests leave the session
    fun disconnectGuests() {
        // filter copies the ids first, so leave can remove users while they are walked.
        users.keys.filter { it != ClientId.localId }.forEach(::leave)
        // Acceptors left over belong to guests that never joined, such as one still in its
        // handshake.
        acceptors.values.forEach { it.terminate() }
        acceptors.clear()
    }

    // Ends the session with the message the guests and the host are given
    fun terminate(message: String) {
        // Set first, so the message is in place when the lifetime's termination handlers run.
        messageHolder.element = message
        sessionModel.lifetime().terminate()
    }

    companion object {
        fun getInstance(project: Project): SessionHost = project.getService(SessionHost::class.java)
    }
}
