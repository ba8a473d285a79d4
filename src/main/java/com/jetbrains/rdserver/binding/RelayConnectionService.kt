/*
 * Creates and tracks relay-hosted sessions for one project. getServerAddressOf returns the link of
 * an existing session, or requests relay server info in a background task, records statistics,
 * creates a lifetimed binding and a TURN client, and starts a loop that polls STUN servers for
 * this host's mapped address. Each time that address changes, connectViaTurn allocates through
 * TURN under a fresh lifetime and starts a QUIC server whose accepted connections go to
 * SessionHost. Bindings sit in sessions keyed by link until their lifetime ends, and serverAddress
 * is shared by every polling loop. Failures other than cancellation end the SessionHost session,
 * and the companion decodes string constants from a table on first use.
 */
package com.jetbrains.rdserver.binding

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchLongBackground
import com.intellij.openapi.rd.util.startUnderBackgroundProgressAsync
import com.jetbrains.codeWithMe.model.HostAddress
import com.jetbrains.codeWithMe.model.SessionResponse
import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.rd.platform.codeWithMe.certificates.HostCertificate
import com.jetbrains.rd.platform.codeWithMe.certificates.HostCertificateProvider
import com.jetbrains.rd.platform.codeWithMe.network.CwmStunUtil
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicServer
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnClient
import com.jetbrains.rd.platform.codeWithMe.network.turn.TurnDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.AllocationInfo
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.codeWithMe.statistics.PermissionStatisticsData
import com.jetbrains.rd.platform.codeWithMe.statistics.TelephonyStatisticsCollector
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.firstOrNull
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.string.printToString
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.clientscope.SessionHost
import com.jetbrains.rdserver.permissions.impl.PermissionManagerImpl
import com.jetbrains.rdserver.telephony.BackendTelephonyManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.future.asCompletableFuture
import kotlinx.coroutines.isActive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

@Service
class RelayConnectionService(val project: Project) {
    /**
     * Bindings keyed by the link returned to callers; each entry is removed by the onTermination
     * handler registered when it is added.
     */
    private val sessions = ConcurrentHashMap<URI, LifetimedBinding>()
    /**
     * Last mapped address stored by any STUN loop in this service, so a loop reports a change only
     * when its result differs from whatever any session stored last.
     */
    private val serverAddress = AtomicReference<InetSocketAddress?>(null)
    private val terminationSignal = Signal<Unit>()

    /**
     * Read-only view of the signal fired once terminateAllSessions has ended every binding.
     */
    val terminateAll: Signal<Unit>
        get() = terminationSignal

    /**
     * Iteration order of the concurrent map is not defined, so with several sessions the chosen
     * link is arbitrary; returns null when there are none.
     */
    fun getFirstServerUri(): URI? = sessions.firstOrNull()?.key

    fun getSessionByUri(link: URI): BindingContext? = sessions[link]?.context

    /**
     * The map is read twice, so the entry can be removed in between and the result is then null.
     */
    fun getFirstSessionId(): String? {
        val currentLink = getFirstServerUri() ?: return null
        return sessions[currentLink]?.name
    }

    fun terminateAllSessions() {
        // A snapshot is taken because ending a binding's lifetime removes its entry from sessions
        // while the loop is still running.
        val allSessions = sessions.values.toList()
        for (session in allSessions) {
            val tag = session.context.readTag()
            // Telephony counts as enabled only when the context has a tag and the manager's flag
            // is set; no tag gives false.
            val enabled = tag?.let { BackendTelephonyManager.getInstance(project).isTelephonyEnabled.value } ?: false
            CodeWithMeLifecycleLogger.onSessionTerminated(project, session.name, enabled)
            TelephonyStatisticsCollector.cwmSessionEnded(project, enabled)
            // Ends the lifetime that this session's TURN client and STUN loop were created under,
            // and the nested per-address lifetimes that the QUIC servers use.
            session.lifetime.terminate()
        }
        terminationSignal.fire()
    }

    /**
     * When any session exists, its link is returned at once and the certificate argument is not
     * used; otherwise the setup below runs under background progress on the project lifetime.
     */
    fun getServerAddressOf(hostCertificateOverride: HostCertificate? = null): CompletionStage<URI> {
        val uri = getFirstServerUri()
        if (uri != null) {
            return CompletableFuture.completedFuture(uri)
        }
        val hostCertificate = hostCertificateOverride ?: HostCertificateProvider.getDefault()
        return project.lifetime.startUnderBackgroundProgressAsync(
            CodeWithMePluginBundle.message(decrypt(-956942070 - 16165, 956942070 + (-22593).toChar().code, 23080197267553L.toInt())),
            false,
            project = project
        ) {
            val serverInfo = RelayServerInfo.request(project)
            // Statistics are recorded before any network setup, so they are logged even if the
            // TURN or STUN steps later throw.
            onSessionResponse(serverInfo.sessionResponse)
            val binding = LifetimedBinding(serverInfo.sessionResponse.sessionId, null, project.lifetime.createNested(), BindingContext(serverInfo.sessionResponse.telephonySession))
            val turnClient = createTurnClient(binding.lifetime, serverInfo.turnServerUrl, serverInfo.turnServerUsername, serverInfo.turnServerPassword)
            startStunMonitoring(binding.lifetime, serverInfo) { addressLifetime, mappedAddress ->
                connectViaTurn(addressLifetime, turnClient, mappedAddress, hostCertificate)
            }
            // The link is registered only after the monitoring loop is launched, so
            // getFirstServerUri does not see it while the setup is still running.
            sessions[serverInfo.link] = binding
            binding.lifetime.onTermination { sessions.remove(serverInfo.link) }
            serverInfo.link
        }.apply { invokeOnCompletion { it?.let(::onSessionFailure) } }.asCompletableFuture()
    }

    private fun createTurnClient(
        turnClientLifetime: Lifetime,
        turnServerUrl: String,
        turnServerUsername: String,
        turnServerPassword: String
    ): TurnClient {
        // An unparseable URL throws IllegalStateException with the URL appended to the message,
        // failing the whole setup.
        val url = StunTurnUrl.tryParse(turnServerUrl)
            ?: throw IllegalStateException(decrypt(-1070972970 - -31963, -1070972970 - -(-31338).toChar().code, 76621145630002L.toInt()) + turnServerUrl)
        // InetAddress.getByName resolves the host here and throws UnknownHostException when it
        // cannot.
        val address = InetSocketAddress(InetAddress.getByName(url.host), url.portNotNull)
        logger.info(decrypt(-1070972970 - -31962, -1070972970 - -27889, 76621145630002L.toInt()) + address.printToString())
        return TurnClient(turnClientLifetime, address, turnServerUsername, turnServerPassword)
    }

    private suspend fun connectViaTurn(
        turnConnectionLifetime: Lifetime,
        turnClient: TurnClient,
        mappedAddress: InetSocketAddress,
        hostCertificate: HostCertificate
    ): HostAddress {
        // Allocates on the TURN server for the current mapped address, then serves QUIC over the
        // TURN client's socket and advertises the relayed address.
        val info: AllocationInfo = turnClient.checkAndAllocate(mappedAddress)
        val socket: TurnDatagramSocketWrapper = turnClient.socket
        val relayedAddress = info.relayedAddress
        // When a peer connection's lifetime ends, its TURN channel is closed through this
        // callback.
        startQuicServer(turnConnectionLifetime, socket, TransportType.TurnRelayQuic, hostCertificate) { peerAddress ->
            turnClient.closeChannel(peerAddress)
        }
        logger.info(decrypt(-395831400 - 8158, 395831400 + 20110, 73366235491899L.toInt()) + relayedAddress)
        return HostAddress(formatAddress(relayedAddress))
    }

    private fun startQuicServer(
        lifetime: Lifetime,
        datagramSocketWrapper: IDatagramSocketWrapper,
        transportType: TransportType,
        hostCertificate: HostCertificate,
        onConnectionLifetimeTermination: ((InetSocketAddress) -> Unit)? = null
    ) {
        val server = QuicServer(lifetime, datagramSocketWrapper)
        val sessionHost = SessionHost.getInstance(project)
        // Subscribing under the same lifetime means connections stop being accepted once that
        // lifetime ends.
        server.acceptSignal.advise(lifetime) { connection ->
            sessionHost.acceptConnection(connection, transportType, hostCertificate, onConnectionLifetimeTermination)
        }
    }

    private fun startStunMonitoring(
        lifetime: Lifetime,
        serverInfo: RelayServerInfo,
        delay: Duration = Duration.ofSeconds(10),
        onAddressChanged: suspend (Lifetime, InetSocketAddress) -> Unit = { _, _ -> }
    ) {
        logger.info(decrypt(-208794510 + -(-27887).toChar().code, 208794510 + (-6510).toChar().code, 98805513789678L.toInt()))
        // Only simple STUN servers are used; if none remain, the loop never runs and no TURN
        // connection is made.
        val stunServers = CwmStunUtil.filterSimpleStunServers(serverInfo.servers)
        // Round-robin counter: with two servers, attempts 0, 1, 2, 3 query servers 0, 1, 0, 1.
        val attempt = AtomicInteger(0)
        // One datagram socket serves all STUN queries for this session.
        val wrapper = DatagramSocketWrapper(lifetime)
        val addressLifetimes = SequentialLifetimes(lifetime)
        lifetime.launchLongBackground {
            while (isActive && stunServers.isNotEmpty()) {
                val stunServer = stunServers[attempt.getAndIncrement() % stunServers.size]
                val mappedAddress = CwmStunUtil.getMappedAddress(wrapper, stunServer)
                // A null result is skipped, and an address equal to the stored one causes no
                // callback.
                if (mappedAddress != null && serverAddress.getAndSet(mappedAddress) != mappedAddress) {
                    // SequentialLifetimes.next() ends the previously handed-out lifetime, so the
                    // QUIC server for the old address stops before the new one starts; the loop
                    // waits while the callback suspends.
                    onAddressChanged(addressLifetimes.next(), mappedAddress)
                }
                // With the default of 10 seconds, an address change is noticed after at most one
                // delay plus the query time.
                kotlinx.coroutines.delay(delay.toMillis())
            }
        }.invokeOnCompletion { it?.let(::onSessionFailure) }
    }

    // A relay session that fails ends the project's session with the error's text
    private fun onSessionFailure(error: Throwable) {
        // Cancellation comes from normal lifetime termination and is not treated as a failure.
        if (error !is CancellationException) SessionHost.getInstance(project).terminate(error.message ?: error.toString())
    }

    private fun onSessionResponse(sessionResponse: SessionResponse) {
        // Without a permission manager the error is logged and statistics are skipped, but the
        // session setup continues.
        val permissionManager = PermissionManagerImpl.tryGetInstanceImpl(project) ?: run {
            logger.error(decrypt(425715360 - (-9975).toChar().code, 425715360 - 32360, 58038318748698L.toInt()))
            return
        }

        val guestData: PermissionStatisticsData = permissionManager.getPermissionStatisticsData(ClientId.current)
        // Telephony counts as enabled only when the response carries a telephony session and the
        // manager's flag is set.
        val enabled = when(sessionResponse.telephonySession) {
            null -> false
            else -> BackendTelephonyManager.getInstance(project).isTelephonyEnabled.value
        }

        val unattended = UnattendedHostManager.getInstance().isUnattendedMode
        CodeWithMeLifecycleLogger.onSessionCreated(project, sessionResponse.sessionId, enabled, guestData, unattended)
        TelephonyStatisticsCollector.cwmSessionStarted(project, enabled)
    }

    private fun formatAddress(address: InetSocketAddress): String =
        "${decrypt(624548550 + 32267, 624548550 + 19643, 135502547779933L.toInt())}${address.hostString}:${address.port}"

    companion object {
        private const val SINGLE_SESSION = 1

        /**
         * XOR masks cycled by position within a segment in loadStrings.
         */
        private val SEGMENT_KEYS = intArrayOf(19, 123, 111, 69, 40, 21, 43)

        /**
         * 256 entries, indexed by the low byte of an entry's first character in decrypt.
         */
        private val BYTE_KEYS = intArrayOf(
            209, 128, 120, 111, 4, 39, 194, 248, 254, 91,
            14, 78, 173, 34, 75, 108, 97, 187, 132, 150,
            37, 158, 114, 10, 41, 226, 163, 204, 174, 143,
            133, 243, 40, 88, 157, 29, 121, 210, 154, 42,
            23, 60, 129, 205, 13, 33, 199, 112, 135, 92,
            172, 83, 123, 126, 255, 159, 239, 45, 38, 146,
            142, 67, 51, 234, 24, 68, 250, 244, 193, 230,
            152, 140, 30, 1, 81, 107, 109, 160, 20, 190,
            215, 77, 151, 46, 117, 7, 31, 237, 52, 101,
            79, 182, 66, 49, 207, 249, 53, 26, 76, 36,
            62, 162, 70, 222, 165, 44, 93, 96, 8, 11,
            64, 12, 224, 213, 55, 28, 155, 21, 192, 227,
            144, 9, 170, 247, 166, 56, 48, 252, 85, 35,
            0, 136, 141, 127, 90, 184, 164, 178, 84, 161,
            105, 102, 200, 137, 17, 169, 183, 233, 236, 216,
            125, 180, 3, 57, 245, 212, 188, 15, 202, 238,
            122, 251, 2, 145, 177, 72, 217, 179, 225, 220,
            134, 186, 95, 118, 147, 195, 153, 131, 130, 19,
            119, 198, 16, 43, 138, 242, 181, 82, 100, 6,
            189, 74, 149, 139, 253, 58, 27, 228, 175, 203,
            219, 208, 18, 87, 113, 223, 214, 171, 25, 69,
            47, 168, 229, 99, 94, 201, 231, 115, 61, 104,
            110, 59, 235, 191, 185, 73, 240, 50, 221, 32,
            98, 211, 5, 196, 103, 206, 241, 63, 197, 167,
            148, 80, 71, 218, 176, 65, 124, 54, 86, 106,
            156, 246, 116, 22, 232, 89
        )

        /**
         * Companion properties initialize in declaration order, so both arrays must stay above the
         * constants that call decrypt during initialization.
         */
        private val encryptedStrings: Array<String?> = loadStrings()
        /**
         * Cache with the same slot numbering as encryptedStrings.
         */
        private val decryptedStrings = arrayOfNulls<String>(20)

        /**
         * Each key constant is decoded once, when the companion is initialized.
         */
        @JvmField
        val LINK_KEY: String = decrypt(42754434, 42751128, 17085422647307L.toInt())

        @JvmField
        val SESSION_KEY: String = decrypt(42754435, 42761267, 17085422647307L.toInt())

        @JvmField
        val HOST_KEY: String = decrypt(42754460, -42744889, 17085422647307L.toInt())

        @JvmField
        val CLIENT_KEY: String = decrypt(42754461, -42755145, 17085422647307L.toInt())

        @JvmField
        val RELAY_KEY: String = decrypt(42754462, 42760396, 17085422647307L.toInt())

        @JvmField
        val TRANSPORT_KEY: String = decrypt(42754463, 42760036, 17085422647307L.toInt())

        private val logger = Logger.getInstance(RelayConnectionService::class.java)

        // Splits the encoded blocks into length-prefixed segments and unmasks each one.
        private fun loadStrings(): Array<String?> {
            // Each segment's length is read from the character just after the previous segment;
            // the first block starts with a 4-char segment and key 37, and the second with a
            // 28-char segment and key 26.
            val strings = arrayOfNulls<String>(20)
            var count = 0
            var data = ""
            var length = data.length
            var segmentLength = 4
            var index = -1
            var key = 37
            var lastBlock = false
            while (true) {
                // An empty current block ends parsing, leaving all unfilled slots null.
                if (data.isEmpty()) return strings
                // Steps past the length character; starting at -1 makes the first segment begin at
                // 0.
                index++
                val chars = data.substring(index, index + segmentLength).toCharArray()
                var i = 0
                do {
                    // Each character is XORed with key xor SEGMENT_KEYS[i % 7]: at i = 0 with key
                    // 37 the mask is 37 xor 19 = 54, and at i = 7 the cycle wraps back to 19.
                    chars[i] = (chars[i].code xor (key xor SEGMENT_KEYS[i % 7])).toChar()
                    i++
                } while (i < chars.size)
                strings[count++] = String(chars).intern()
                index += segmentLength
                if (index < length) {
                    segmentLength = data[index].code
                    continue
                }
                // Running out of the second block ends parsing; running out of the first switches
                // to the second.
                if (lastBlock) {
                    return strings
                }
                data = ""
                length = data.length
                segmentLength = 28
                index = -1
                key = 26
                lastBlock = true
            }
        }

        // Decodes one entry of the string table on first use and caches it.
        private fun decrypt(id: Int, seed: Int, key: Int): String {
            // Only the low 16 bits of id xor key xor 0x5987 select the slot, and that index must
            // fall below 20.
            val index = (id xor key xor 0x5987) and 0xffff
            decryptedStrings[index]?.let { return it }
            // A null slot gives an empty string, which is not cached.
            val chars = (encryptedStrings[index] ?: return "").toCharArray()
            val base = BYTE_KEYS[chars[0].code and 0xff]
            val mixed = seed xor key
            // Even and odd starting masks come from the low and second bytes of seed xor key minus
            // base, wrapped into 0..255; for example a low byte of 10 with base 200 gives -190 +
            // 256 = 66.
            var even = (mixed and 0xff) - base
            if (even < 0) {
                even += 256
            }
            var odd = ((mixed and 0xffff) ushr 8) - base
            if (odd < 0) {
                odd += 256
            }
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor even).toChar()
                    // After each decoded character, the 8-bit mask is rotated right by 3 and XORed
                    // with that character, so each output depends on earlier characters in the
                    // same parity stream; for example a mask of 1 becomes 32 before the XOR.
                    even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor odd).toChar()
                    odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                }
            }
            val result = String(chars).intern()
            // Later calls with the same slot return this cached, interned value.
            decryptedStrings[index] = result
            return result
        }
    }
}
