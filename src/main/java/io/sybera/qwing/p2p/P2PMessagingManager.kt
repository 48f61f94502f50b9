/*
 * Sets up WebRTC data channels per contact, separate from call connections, to carry message
 * ciphertext directly between devices and confirm each message with an app-level ack. After
 * start(), signaling events drive the flow. When a peer comes online, the side with the smaller
 * userId creates a connection, a channel and an offer, and the other side answers offers that
 * carry no audio or video lines. Answers and ICE candidates are applied only to contacts already
 * in msgPeers. The concurrent maps msgPeers, dataChannels and pendingAcks are shared by the
 * signaling coroutine, WebRTC callbacks and senders. sendDirect parks a deferred that the channel
 * observer completes when an "ack" frame arrives, while incoming "msg" frames go to the registered
 * handler.
 */
package io.sybera.qwing.p2p

import android.util.Log

import com.google.gson.Gson

import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.SignalingSocket

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription

/**
 * WebRTCManager supplies the factory and ICE servers, SignalingSocket carries offers, answers and
 * candidates, and SecurePrefs gives the local userId and the webrtcMode preference.
 */
@Singleton
class P2PMessagingManager @Inject constructor(
    private val webrtc: WebRTCManager,
    private val signaling: SignalingSocket,
    private val securePrefs: SecurePrefs,
) {

    /**
     * fromContactId is the map key of the channel the frame arrived on, not a field of the frame;
     * ciphertext is passed on unchanged from the frame's "ct" field.
     */
    data class P2PMessage(
        val fromContactId: String,
        val ciphertext: String,
        val clientId: String,
    )

    // Suspend handler. Returning true makes the receiver ack the message to the sender.
    @Volatile
    private var incomingHandler: (suspend (P2PMessage) -> Boolean)? = null
    /**
     * Holds the signaling collector, so a second start() while it is still active does nothing;
     * once it has completed or been cancelled, start launches a new collector.
     */
    private var startJob: Job? = null

    /**
     * Replaces any earlier handler; frames received while no handler is set are never acked,
     * because the stored check in onMessage then evaluates to false.
     */
    fun setIncomingHandler(handler: suspend (P2PMessage) -> Boolean) {
        incomingHandler = handler
    }

    /**
     * Reports state only at call time; the channel can close before a following sendDirect, which
     * checks again.
     */
    fun hasOpenChannel(contactId: String): Boolean {
        val dc = dataChannels[contactId] ?: return false
        return dc.state() == DataChannel.State.OPEN
    }

    // Send a P2P message and wait for the receiver's app-level ack.
    // Returns true on ack within [ACK_TIMEOUT_MS]; false otherwise so the
    // caller can fall through to the server send.
    suspend fun sendDirect(
        contactId: String,
        ciphertext: String,
        clientId: String,
    ): Boolean {
        // A missing channel, or one not yet OPEN, returns false at once without registering an ack
        // waiter.
        val dc = dataChannels[contactId] ?: return false
        if (dc.state() != DataChannel.State.OPEN) return false
        // The frame shape {"type":"msg","ct":...,"cid":...} is what onMessage in
        // registerDataChannel parses; clientId also serves as the ack key.
        val payload = gson.toJson(mapOf("type" to "msg", "ct" to ciphertext, "cid" to clientId))
        val bytes = payload.toByteArray(StandardCharsets.UTF_8)
        val buf = ByteBuffer.wrap(bytes)
        val ack = CompletableDeferred<Unit>()
        // Registered before sending so that a fast ack still finds its waiter. A concurrent send
        // with the same clientId replaces this deferred, and whichever call finishes first removes
        // the entry.
        pendingAcks[clientId] = ack
        return try {
            // Sent as a text frame, because the receiver drops binary frames.
            dc.send(DataChannel.Buffer(buf, false))
            Log.d("P2PMessaging", "P2P message sent to ${contactId.take(8)} (${payload.length} bytes), awaiting ack")
            // True only if the deferred completes within 3000 ms, since withTimeoutOrNull yields
            // null on timeout; when closeAll completes it exceptionally, await throws and the
            // catch below returns false.
            withTimeoutOrNull(ACK_TIMEOUT_MS) { ack.await() } != null
        } catch (e: Exception) {
            Log.e("P2PMessaging", "Failed to send P2P: ${e.message}")
            false
        } finally {
            // Runs on success, timeout and failure alike, so a late ack finds no entry and is
            // ignored.
            pendingAcks.remove(clientId)
        }
    }

    // Tell the sender a P2P message was accepted so it stops waiting.
    // Best-effort; the sender times out if this never arrives.
    private fun sendAck(dc: DataChannel, contactId: String, clientId: String) {
        // The ack carries only type and cid; the sender matches it by cid alone, whatever contact
        // it comes from.
        val payload = gson.toJson(mapOf("type" to "ack", "cid" to clientId))
        val bytes = payload.toByteArray(StandardCharsets.UTF_8)
        val buf = ByteBuffer.wrap(bytes)
        // A failure is only logged, and the sender's timeout in sendDirect covers the lost ack.
        try {
            dc.send(DataChannel.Buffer(buf, false))
        } catch (e: Exception) {
            Log.w("P2PMessaging", "Failed to send P2P ack to ${contactId.take(8)}: ${e.message}")
        }
    }

    /**
     * The SupervisorJob keeps one failing child, such as a handler coroutine, from cancelling the
     * signaling collector or other launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()

    // Separate PeerConnections from calls — only used for DataChannel messaging
    private val msgPeers = ConcurrentHashMap<String, PeerConnection>()
    // Active DataChannels by contactId
    private val dataChannels = ConcurrentHashMap<String, DataChannel>()
    // Senders awaiting an app-level ack, keyed by clientId.
    private val pendingAcks = ConcurrentHashMap<String, CompletableDeferred<Unit>>()

    companion object {
        // Upper bound on how long sendDirect waits for an ack before returning false.
        private const val ACK_TIMEOUT_MS = 3000L
    }
    // Pending offers by contactId (not currently used)
    private val pendingOffers = ConcurrentHashMap<String, String>()

    fun start() {
        if (startJob?.isActive == true) return
        // collect runs for the life of the scope and handles events one at a time, so the suspend
        // handlers below start in arrival order.
        startJob = scope.launch {
        signaling.events.collect { event ->
            when (event) {
                is SignalingSocket.SignalEvent.PeerOnline -> {
                    // An offline event tears down the contact's peer and channel; a repeated
                    // online event for a contact already in msgPeers is ignored by onPeerOnline.
                    if (event.online) onPeerOnline(event.peerId)
                    else closeMsgPeer(event.peerId)
                }
                is SignalingSocket.SignalEvent.Offer -> {
                    // Only handle offers without video/audio media lines — messaging-only offers
                    if (!event.sdp.contains("m=audio") && !event.sdp.contains("m=video")) {
                        // This is a plain substring search over the whole SDP. Any existing
                        // messaging peer for the sender is replaced, because
                        // createMsgPeerConnection closes it first.
                        handleMsgOffer(event.from, event.sdp)
                    }
                }
                is SignalingSocket.SignalEvent.Answer -> {
                    // Only contacts with a messaging PeerConnection get their answers and
                    // candidates applied here; all others are ignored by this manager.
                    if (msgPeers.containsKey(event.from)) {
                        handleMsgAnswer(event.from, event.sdp)
                    }
                }
                is SignalingSocket.SignalEvent.IceCandidate -> {
                    if (msgPeers.containsKey(event.from)) {
                        handleMsgIceCandidate(event.from, event.candidate)
                    }
                }
                else -> {}
            }
        }
        }
    }

    private suspend fun onPeerOnline(contactId: String) {
        // An existing peer means a connection is already being set up or is up, so nothing is
        // renegotiated.
        if (msgPeers.containsKey(contactId)) return

        val myId = securePrefs.userId
        if (myId == null) {
            Log.w("P2PMessaging", "No local userId, cannot initiate P2P")
            return
        }

        // Deterministic initiator: lexicographically smaller userId creates the offer
        if (myId > contactId) {
            // Example: myId "b7" against contactId "a3" gives "b7" > "a3", so this side waits for
            // handleMsgOffer while the other device creates the offer; equal ids fall through and
            // both sides initiate.
            Log.d("P2PMessaging", "Peer online: ${contactId.take(8)}, waiting for their offer (they initiate)")
            return
        }

        Log.d("P2PMessaging", "Peer online: ${contactId.take(8)}, initiating DataChannel")

        // Called before createMsgPeerConnection reads peerConnectionFactory, which returns null
        // and ends the attempt if the factory is still unset.
        webrtc.initialize()
        val pc = createMsgPeerConnection(contactId) ?: return

        // Only the initiating side creates the channel; the answering side receives it through
        // onDataChannel. ordered = true keeps frames in send order.
        val dc = pc.createDataChannel("qwing-msg", DataChannel.Init().apply { ordered = true })
        // Stored while still CONNECTING; sendDirect refuses it until its state is OPEN.
        registerDataChannel(contactId, dc)

        // The offer is signalled only after setLocalDescription succeeds, so the remote side never
        // receives an SDP this side has not applied.
        pc.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                pc.setLocalDescription(object : SdpObserverAdapter() {
                    override fun onSetSuccess() {
                        signaling.send(
                            com.google.gson.JsonObject().apply {
                                addProperty("type", "offer")
                                addProperty("to", contactId)
                                addProperty("sdp", sdp.description)
                            }
                        )
                    }
                    override fun onSetFailure(error: String) {
                        Log.e("P2PMessaging", "setLocalDescription failed for msg offer ${contactId.take(8)}: $error")
                    }
                }, sdp)
            }
        }, MediaConstraints())
    }

    /**
     * Each offer rebuilds the connection for that sender from scratch, whichever side would
     * normally initiate.
     */
    private suspend fun handleMsgOffer(from: String, sdp: String) {
        Log.d("P2PMessaging", "Messaging offer from ${from.take(8)}")

        webrtc.initialize()
        val pc = createMsgPeerConnection(from) ?: return

        val desc = SessionDescription(SessionDescription.Type.OFFER, sdp)
        // The steps are chained through success callbacks: set the remote offer, create the
        // answer, set it locally, then signal it. Each step starts only after the previous one
        // succeeds.
        pc.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                pc.createAnswer(object : SdpObserverAdapter() {
                    override fun onCreateSuccess(answer: SessionDescription) {
                        pc.setLocalDescription(object : SdpObserverAdapter() {
                            override fun onSetSuccess() {
                                signaling.send(
                                    com.google.gson.JsonObject().apply {
                                        addProperty("type", "answer")
                                        addProperty("to", from)
                                        addProperty("sdp", answer.description)
                                    }
                                )
                            }
                            override fun onSetFailure(error: String) {
                                Log.e("P2PMessaging", "setLocalDescription failed for msg answer ${from.take(8)}: $error")
                            }
                        }, answer)
                    }
                }, MediaConstraints())
            }
        }, desc)
    }

    /**
     * Applies the answer to the peer created in onPeerOnline; ICE connectivity and the channel
     * opening follow from this.
     */
    private fun handleMsgAnswer(from: String, sdp: String) {
        val pc = msgPeers[from] ?: return
        Log.d("P2PMessaging", "Messaging answer from ${from.take(8)}")
        val desc = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        pc.setRemoteDescription(object : SdpObserverAdapter() {}, desc)
    }

    private fun handleMsgIceCandidate(from: String, candidateJson: String) {
        val pc = msgPeers[from] ?: return
        try {
            // Expects the same three fields that onIceCandidate sends; missing fields become empty
            // strings or line index 0 instead of failing.
            val json = gson.fromJson(candidateJson, com.google.gson.JsonObject::class.java)
            pc.addIceCandidate(
                IceCandidate(
                    json.get("sdpMid")?.asString ?: "",
                    json.get("sdpMLineIndex")?.asInt ?: 0,
                    json.get("candidate")?.asString ?: ""
                )
            )
        } catch (e: Exception) {
            // Both parse errors and addIceCandidate errors end here and are only logged.
            Log.e("P2PMessaging", "Failed to add ICE candidate: ${e.message}")
        }
    }

    private suspend fun createMsgPeerConnection(contactId: String): PeerConnection? {
        // Closing first means each call replaces the contact's connection and channel and never
        // leaves two side by side.
        closeMsgPeer(contactId)

        val factory = webrtc.peerConnectionFactory ?: return null
        val iceServers = webrtc.buildIceServersPublic()
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Continual gathering keeps new candidates flowing through onIceCandidate for the life
            // of the peer.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            // "relay" gathers only TURN relay candidates, "direct" uses NOHOST so no host
            // candidates are gathered, and any other value, including null, gathers every type.
            iceTransportsType = when (securePrefs.webrtcMode) {
                "relay"  -> PeerConnection.IceTransportsType.RELAY
                "direct" -> PeerConnection.IceTransportsType.NOHOST
                else     -> PeerConnection.IceTransportsType.ALL
            }
        }

        val pc = factory.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(r: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}

            override fun onIceCandidate(candidate: IceCandidate) {
                val candidateStr = candidate.sdp
                val parts = candidateStr.removePrefix("candidate:").split(" ")
                val typIdx = parts.indexOf("typ")
                val type = if (typIdx >= 0 && typIdx + 1 < parts.size) parts[typIdx + 1] else ""
                val addr = if (parts.size >= 5) parts[4] else ""
                // The mode is read per candidate, so a changed preference affects candidates
                // gathered later on an existing peer.
                val mode = securePrefs.webrtcMode
                // Host candidates are only signalled when their address is private or obscured
                when (mode) {
                    "auto" -> if (type == "host" && !isPrivateOrObscured(addr)) return
                    "direct" -> {
                        // In "direct" mode relay candidates are also withheld, leaving
                        // server-reflexive and private or obscured host candidates.
                        if (type == "relay") return
                        if (type == "host" && !isPrivateOrObscured(addr)) return
                    }
                    // "relay" allows everything
                }
                val candidateJson = gson.toJson(
                    com.google.gson.JsonObject().apply {
                        addProperty("sdpMid", candidate.sdpMid)
                        addProperty("sdpMLineIndex", candidate.sdpMLineIndex)
                        addProperty("candidate", candidate.sdp)
                    }
                )
                // Parsed by handleMsgIceCandidate on the other device.
                signaling.sendIceCandidate(contactId, candidateJson)
            }

            private fun isPrivateOrObscured(addr: String): Boolean {
                if (addr.endsWith(".local", ignoreCase = true)) return true
                if (addr == "127.0.0.1" || addr == "::1") return true
                if (addr.startsWith("10.") || addr.startsWith("192.168.")) return true
                if (addr.startsWith("169.254.")) return true
                if (addr.startsWith("172.")) {
                    val second = addr.split('.').getOrNull(1)?.toIntOrNull() ?: -1
                    if (second in 16..31) return true
                }
                val lower = addr.lowercase()
                if (lower.startsWith("fc") || lower.startsWith("fd")) return true
                if (lower.startsWith("fe80:")) return true
                return false
            }
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
            override fun onAddStream(s: MediaStream) {}
            override fun onRemoveStream(s: MediaStream) {}

            // Fires on the answering side; the channel label is not checked, and the channel
            // becomes the contact's entry in dataChannels.
            override fun onDataChannel(dc: DataChannel) {
                Log.d("P2PMessaging", "Remote DataChannel received from ${contactId.take(8)}")
                registerDataChannel(contactId, dc)
            }

            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                Log.d("P2PMessaging", "Msg peer ${contactId.take(8)}: $newState")
                // Teardown is launched on the scope instead of running inside this WebRTC
                // callback.
                if (newState == PeerConnection.PeerConnectionState.FAILED ||
                    newState == PeerConnection.PeerConnectionState.CLOSED) {
                    val currentPc = msgPeers[contactId] ?: return
                    // currentPc is read before the launch; the coroutine closes the peer only if
                    // the map still holds that same instance, so a peer created in between is left
                    // alone.
                    scope.launch { if (msgPeers[contactId] === currentPc) closeMsgPeer(contactId) }
                }
            }
        }) ?: return null

        msgPeers[contactId] = pc
        return pc
    }

    private fun registerDataChannel(contactId: String, dc: DataChannel) {
        // The latest channel wins the map entry, while this observer stays bound to dc, so acks go
        // back on the channel the message came in on.
        dataChannels[contactId] = dc
        dc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(prev: Long) {}
            override fun onStateChange() {
                Log.d("P2PMessaging", "DataChannel ${contactId.take(8)} state: ${dc.state()}")
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                // Both frame types are sent as text, so binary frames carry nothing this code
                // reads.
                if (buffer.binary) return
                val data = ByteArray(buffer.data.remaining())
                buffer.data.get(data)
                val json = String(data, StandardCharsets.UTF_8)
                try {
                    val msg = gson.fromJson(json, com.google.gson.JsonObject::class.java)
                    // Frames without a cid are dropped, because acks and messages are both keyed
                    // by it.
                    val clientId = msg.get("cid")?.asString ?: return
                    val type = msg.get("type")?.asString
                    if (type == "ack") {
                        // Completes the waiter only if sendDirect is still waiting; an unknown or
                        // late cid does nothing, and a repeated complete has no effect.
                        pendingAcks[clientId]?.complete(Unit)
                        return
                    }
                    // A missing type counts as a message, and any other type value is ignored.
                    if (type != "msg" && type != null) return
                    val ciphertext = msg.get("ct")?.asString ?: return
                    Log.d("P2PMessaging", "P2P message received from ${contactId.take(8)}")
                    val p2pMsg = P2PMessage(
                        fromContactId = contactId,
                        ciphertext = ciphertext,
                        clientId = clientId,
                    )
                    // The handler runs on the scope instead of the WebRTC callback thread, so a
                    // slow handler does not block later frames, and several messages may reach it
                    // concurrently.
                    scope.launch {
                        // Ack only after the handler returns true. Without an ack the sender
                        // times out and may fall back to the server send.
                        val stored = try {
                            // A missing handler, a false result and a thrown exception all count
                            // as not stored.
                            incomingHandler?.invoke(p2pMsg) == true
                        } catch (e: Exception) {
                            Log.w("P2PMessaging", "P2P handler failed for ${contactId.take(8)}: ${e.message}")
                            false
                        }
                        if (stored) {
                            sendAck(dc, contactId, clientId)
                        } else {
                            Log.w("P2PMessaging", "P2P message not acked; server fallback may retry ${contactId.take(8)}")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("P2PMessaging", "Failed to parse P2P message: ${e.message}")
                }
            }
        })
    }

    fun closeMsgPeer(contactId: String) {
        // The channel is closed and disposed before its PeerConnection. A contact with neither
        // entry is a no-op, and pending ack waiters are left to time out.
        dataChannels.remove(contactId)?.apply { close(); dispose() }
        msgPeers.remove(contactId)?.apply { close(); dispose() }
    }

    fun closeAll() {
        (dataChannels.keys + msgPeers.keys).toList().forEach { closeMsgPeer(it) }
        // Fail any in-flight waiters fast so senders stop waiting.
        pendingAcks.values.forEach { it.completeExceptionally(java.util.concurrent.CancellationException("P2P messaging closed")) }
        // Cleared after completion so no finished deferred remains for a later ack to target.
        pendingAcks.clear()
    }
}
