/*
 * Runs one 1:1 call at a time as a phase machine held in callState. Outgoing calls go
 * OUTGOING_RINGING, CONNECTING, ACTIVE, and incoming ones INCOMING_RINGING, CONNECTING, ACTIVE;
 * every path reaches ENDED through endCall. UI actions and signalling events, which are handed to
 * CallRepositorySignalCollector, move the phase. WebRTCManager callbacks report local ICE
 * candidates, connection state and the remote video track. The timeout, reconnect and P2P-check
 * jobs share one IO scope, and endCall cancels all four. Remote ICE candidates that arrive too
 * early are buffered per contact and later replayed by applyPendingCandidates.
 */
package io.sybera.qwing.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.domain.model.CallInfo
import io.sybera.qwing.domain.model.CallPhase
import io.sybera.qwing.domain.model.EndReason
import io.sybera.qwing.p2p.P2PService
import io.sybera.qwing.p2p.QwingConnectionService
import io.sybera.qwing.p2p.WebRTCManager
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * The 1:1 call state machine over [WebRTCManager] and the signalling socket. A call offer carries a
 * media key encapsulated to the callee's signed prekey (kemCt, encMediaKey) and is signed with the
 * caller's identity key; the key drives frame encryption and the SAS words.
 */
@Singleton
class CallRepository @Inject constructor(
    @ApplicationContext internal val context: Context,
    internal val webrtc: WebRTCManager,
    internal val signaling: SignalingSocket,
    internal val messengerRepo: MessengerRepository,
    internal val db: QwingDatabase,
    private val securePrefs: SecurePrefs,
    private val crypto: CryptoProvider,
    internal val api: QwingApi,
    private val keystoreManager: KeystoreManager,
) {
    /** An offer that rings here until it is accepted, with the media key it carried. */
    private class IncomingOffer(val callerId: String, val sdp: String, val mediaKey: ByteArray?)

    /**
     * SupervisorJob keeps a failed child, such as a timeout or a teardown, from cancelling the
     * signal collectors started in init.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val _callState = MutableStateFlow<CallInfo?>(null)
    val callState: StateFlow<CallInfo?> = _callState.asStateFlow()
    internal val _remoteVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val remoteVideoTrack: StateFlow<VideoTrack?> = _remoteVideoTrack.asStateFlow()
    private val _localVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val localVideoTrack: StateFlow<VideoTrack?> = _localVideoTrack.asStateFlow()
    internal val _sasWords = MutableStateFlow<String?>(null)
    val sasWords: StateFlow<String?> = _sasWords.asStateFlow()
    /** True for a direct path, false for a relay, null until known. */
    internal val _isP2P = MutableStateFlow<Boolean?>(null)
    val isP2P: StateFlow<Boolean?> = _isP2P.asStateFlow()
    val e2eeActive: StateFlow<Boolean> = webrtc.e2eeActive

    /**
     * Volatile because signal handlers write it on IO threads, while acceptCall may read it from
     * another coroutine.
     */
    @Volatile private var incomingOffer: IncomingOffer? = null
    /** Remote candidates that arrive before this side has applied the remote description. */
    private val pendingCandidates = ConcurrentHashMap<String, MutableList<IceCandidate>>()
    /**
     * The timeout starters cancel the previous job before launching a new one, so at most one of
     * each kind runs.
     */
    private var ringingTimeout: Job? = null
    private var connectingTimeout: Job? = null
    private var reconnect: Job? = null
    private var p2pCheck: Job? = null
    @Volatile private var pendingAutoAnswerContactId: String? = null
    /**
     * Holds the caller and time of the last decline. handleIncomingOffer uses it to drop offers
     * from that caller within REJECT_COOLDOWN_MS.
     */
    @Volatile private var lastRejected: Pair<String, Long>? = null

    init {
        // Each local candidate goes straight to the peer as JSON with sdpMid, sdpMLineIndex and
        // candidate, the same fields handleRemoteIceCandidate reads back.
        webrtc.onIceCandidate = { contactId, candidate ->
            signaling.sendIceCandidate(contactId, JsonObject().apply {
                addProperty("sdpMid", candidate.sdpMid)
                addProperty("sdpMLineIndex", candidate.sdpMLineIndex)
                addProperty("candidate", candidate.sdp)
            }.toString())
        }
        webrtc.onConnectionStateChanged = ::onConnectionStateChanged
        webrtc.onRemoteVideoTrack = { _, track -> _remoteVideoTrack.value = track }
        scope.launch { signaling.events.collect(CallRepositorySignalCollector(this@CallRepository)) }
        // The SAS words follow both the E2EE flag and the call phase.
        scope.launch { combine(webrtc.e2eeActive, _callState) { e2ee, _ -> e2ee }.collect(CallRepositorySasCollector(this@CallRepository)) }
    }

    // ── UI operations ─────────────────────────────────────────────────────────

    suspend fun initiateCall(contactId: String, displayName: String, isVideo: Boolean) {
        // A new call is refused while one is live. A null state or an ENDED call lets it through,
        // so clearCallState does not have to run first.
        if (_callState.value.let { it != null && it.phase != CallPhase.ENDED }) return
        // Drops candidates buffered from an earlier attempt with this contact so they do not reach
        // the new peer connection.
        pendingCandidates.remove(contactId)
        updateState(CallInfo(contactId, displayName, CallPhase.OUTGOING_RINGING, isInitiator = true, isVideoCall = isVideo))
        P2PService.startCall(context, displayName)
        webrtc.isVideoCall = isVideo
        // With no peer connection the call ends as ERROR right after OUTGOING_RINGING. endCall
        // then logs it as declined, because it is the initiator's call, it never started and the
        // reason is not HANGUP.
        if (webrtc.createPeerConnection(contactId) == null) return endCall(EndReason.ERROR)
        _localVideoTrack.value = webrtc.localVideoTrack
        val mediaKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // Without the callee's prekey the offer goes out with SDP alone and no frame encryption.
        val kem = runCatching { crypto.encapsulate(api.getPrekeyBundle(contactId).signedPrekey.kyberPublicKey) }.getOrNull()
        // The wrap key comes from the shared secret through mediaKeyWrap, so only the holder of
        // the matching prekey secret can open it in openMediaKey.
        val encMediaKey = kem?.let { crypto.encryptProfileBlob(mediaKey, mediaKeyWrap(it.sharedSecret)) }
        // Only an offer that carries the wrapped key registers the media key for the SAS words.
        if (encMediaKey != null) webrtc.setMediaKeyForSas(contactId, mediaKey)
        sendCallOffer(this, contactId, kem?.ciphertext, mediaKey, encMediaKey)
    }

    suspend fun acceptCall() {
        // Accepting works only while ringing, and only for the offer stored from that same caller.
        // A missing or mismatched offer makes this a no-op.
        val current = _callState.value?.takeIf { it.phase == CallPhase.INCOMING_RINGING } ?: return
        val offer = incomingOffer?.takeIf { it.callerId == current.contactId } ?: return
        // Cleared at once, so a second acceptCall, for instance one launched by
        // setPendingAutoAnswerContactId, finds no offer and returns.
        incomingOffer = null
        ringingTimeout?.cancel()
        val connecting = current.copy(phase = CallPhase.CONNECTING)
        updateState(connecting)
        P2PService.startCall(context, current.contactName)
        webrtc.isVideoCall = current.isVideoCall
        if (webrtc.createPeerConnection(current.contactId) == null) return endCall(EndReason.ERROR)
        _localVideoTrack.value = webrtc.localVideoTrack
        sendCallAnswer(this, offer.sdp, connecting, offer.mediaKey)
    }

    suspend fun rejectCall() {
        val current = _callState.value?.takeIf { it.phase == CallPhase.INCOMING_RINGING } ?: return
        signaling.send(JsonObject().apply {
            addProperty("type", "call_decline")
            addProperty("to", current.contactId)
        })
        // Recorded before endCall, so the same caller sending the offer again within the cooldown
        // is ignored instead of ringing again.
        lastRejected = current.contactId to System.currentTimeMillis()
        endCall(EndReason.REJECT)
    }

    suspend fun hangUp() {
        val current = _callState.value?.takeIf { it.phase != CallPhase.ENDED } ?: return
        // The peer is told first and the local state ends after. The guard above makes a hangup on
        // an ended call do nothing.
        sendCallEnd(current.contactId)
        endCall(EndReason.HANGUP)
    }

    fun toggleMute() {
        val muted = !webrtc.toggleMute()
        _callState.value?.let { updateState(it.copy(isMuted = muted)) }
    }

    fun toggleSpeaker() {
        val speaker = webrtc.toggleSpeaker()
        _callState.value?.let { updateState(it.copy(isSpeaker = speaker)) }
    }

    fun toggleVideo() {
        webrtc.toggleVideo()
    }

    /** Starts the camera in a voice call and sends the new video track to the peer. */
    fun enableCameraMidCall() {
        val current = _callState.value?.takeIf { it.phase == CallPhase.ACTIVE } ?: return
        // The flag, the new track and the state change come first. The fresh offer then goes out
        // as a renegotiation, which the peer answers in handleRenegotiationOffer, and that answer
        // returns through handleCallAnswer's ACTIVE branch.
        webrtc.isVideoCall = true
        webrtc.addVideoTrackToPeer(current.contactId)
        _localVideoTrack.value = webrtc.localVideoTrack
        updateState(current.copy(isVideoCall = true))
        webrtc.createOffer(current.contactId) { offer ->
            offer?.let { signaling.sendRenegotiationOffer(current.contactId, it.description) }
        }
    }

    fun switchCamera() = webrtc.switchCamera()

    /** Forgets an ended call, so the next one starts from no state. */
    fun clearCallState() {
        if (_callState.value?.phase == CallPhase.ENDED) _callState.value = null
    }

    /** Answers the next offer from [contactId] as soon as it rings (answered from a notification). */
    fun setPendingAutoAnswerContactId(contactId: String) {
        pendingAutoAnswerContactId = contactId
        val current = _callState.value
        // If this caller is already ringing, the call is accepted now and the flag cleared.
        // Otherwise handleIncomingOffer checks the flag when the offer arrives.
        if (current?.contactId == contactId && current.phase == CallPhase.INCOMING_RINGING) {
            pendingAutoAnswerContactId = null
            scope.launch { acceptCall() }
        }
    }

    // ── State machine ─────────────────────────────────────────────────────────

    internal fun updateState(info: CallInfo) {
        _callState.value = info
    }

    internal fun endCall(reason: EndReason) {
        // A null or already ENDED state returns here, so late signals and timeouts can neither end
        // a call twice nor log it twice.
        val current = _callState.value?.takeIf { it.phase != CallPhase.ENDED } ?: return
        ringingTimeout?.cancel()
        connectingTimeout?.cancel()
        reconnect?.cancel()
        p2pCheck?.cancel()
        incomingOffer = null
        pendingCandidates.remove(current.contactId)
        // The ENDED state keeps the contact and startedAt, so observers can show the outcome until
        // clearCallState resets it to null.
        _callState.value = current.copy(phase = CallPhase.ENDED, endReason = reason)
        _localVideoTrack.value = null
        _isP2P.value = null
        // Counts whole seconds from the first CONNECTED. For example, startedAt 12,500 ms before
        // now gives 12, and a call that never connected gives 0.
        val durationSecs = current.startedAt?.let { (System.currentTimeMillis() - it) / 1000 } ?: 0L
        // For the caller, a call that connected or a local hangup counts as "made", and a reject,
        // timeout or error before connecting counts as "declined". For the callee, a call is
        // "received" once it connected and otherwise "missed", which includes one it rejected
        // itself.
        val callType = when {
            current.isInitiator -> if (current.startedAt != null || reason == EndReason.HANGUP) "made" else "declined"
            else -> if (current.startedAt != null) "received" else "missed"
        }
        Log.d("CallRepository", "Call ended ($reason, $callType)")
        // The remaining teardown and the log entry run in the scope after the state already shows
        // ENDED.
        scope.launch { teardownAndLogCall(this@CallRepository, current, callType, durationSecs) }
    }

    internal fun startRingingTimeout() {
        ringingTimeout?.cancel()
        ringingTimeout = scope.launch {
            delay(RINGING_TIMEOUT_MS)
            val current = _callState.value ?: return@launch
            // After the wait, only a call that still rings is ended. An outgoing call also tells
            // the peer, an incoming one ends locally, and any other phase means the call has moved
            // on.
            if (current.phase == CallPhase.OUTGOING_RINGING) sendCallEnd(current.contactId)
            if (current.phase == CallPhase.OUTGOING_RINGING || current.phase == CallPhase.INCOMING_RINGING) {
                endCall(EndReason.TIMEOUT)
            }
        }
    }

    internal fun startConnectingTimeout() {
        connectingTimeout?.cancel()
        connectingTimeout = scope.launch {
            delay(CONNECTING_TIMEOUT_MS)
            // Only a call still in CONNECTING is ended; reaching ACTIVE cancels this job anyway.
            val current = _callState.value?.takeIf { it.phase == CallPhase.CONNECTING } ?: return@launch
            sendCallEnd(current.contactId)
            endCall(EndReason.TIMEOUT)
        }
    }

    private fun onConnectionStateChanged(contactId: String, state: PeerConnection.PeerConnectionState) {
        val current = _callState.value?.takeIf { it.contactId == contactId } ?: return
        when (state) {
            PeerConnection.PeerConnectionState.CONNECTED -> {
                // CONNECTED counts only while connecting or already active, so a callback that
                // arrives during ringing or after ENDED is ignored.
                if (current.phase != CallPhase.CONNECTING && current.phase != CallPhase.ACTIVE) return
                connectingTimeout?.cancel()
                reconnect?.cancel()
                // startedAt survives reconnects, so the logged duration covers the whole call.
                updateState(current.copy(
                    phase = CallPhase.ACTIVE,
                    startedAt = current.startedAt ?: System.currentTimeMillis(),
                    isReconnecting = false,
                ))
                // Audio setup and the connection-service activation run only on the first connect,
                // not after a reconnect.
                if (current.phase == CallPhase.CONNECTING) {
                    webrtc.configureAudioForCall()
                    QwingConnectionService.markConnectionActive(contactId)
                }
                // Every CONNECTED, including one after an ICE reconnect, launches a new P2P check.
                p2pCheck = scope.launch { checkP2pConnection(this@CallRepository, contactId) }
            }
            PeerConnection.PeerConnectionState.DISCONNECTED, PeerConnection.PeerConnectionState.FAILED -> {
                // Only an active call starts a reconnect job, and only when none is running. A
                // drop during CONNECTING is left to the connecting timeout.
                if (current.phase == CallPhase.ACTIVE && reconnect?.isActive != true) {
                    reconnect = scope.launch { awaitIceReconnect(this@CallRepository, contactId) }
                }
            }
            else -> {}
        }
    }

    /** The caller restarts ICE; the callee answers the restart offer. */
    internal fun performIceRestart(contactId: String) {
        if (_callState.value?.isInitiator != true) return
        webrtc.restartIce(contactId) { offer ->
            offer?.let { signaling.sendRenegotiationOffer(contactId, it.description) }
        }
    }

    internal fun applyPendingCandidates(contactId: String) {
        // remove makes the replay happen once. Later candidates reach the peer connection directly
        // through handleRemoteIceCandidate while the call is CONNECTING or ACTIVE.
        pendingCandidates.remove(contactId)?.forEach { webrtc.addIceCandidate(contactId, it) }
    }

    private fun sendCallEnd(contactId: String) {
        signaling.send(JsonObject().apply {
            addProperty("type", "call_end")
            addProperty("to", contactId)
        })
    }

    // ── Signed offers and the media key ───────────────────────────────────────

    /** The offer's SDP and PQ fields as one digest, the message that is signed. */
    private fun offerDigest(sdp: String, kemCt: String, encMediaKey: String) = crypto.sha256("$sdp\n$kemCt\n$encMediaKey")

    /** Key that wraps the media key, from the ML-KEM shared secret. */
    private fun mediaKeyWrap(sharedSecret: String) = keystoreManager.deriveKey(sharedSecret, "call-media-key").encoded

    /**
     * The identity secret key is unwrapped only for this signature and zeroed afterwards. A
     * missing wrapped key makes the !! throw, and that or any other failure returns null.
     */
    internal fun signOffer(sdp: String, kemCt: String, encMediaKey: String): String? = runCatching {
        val secretKey = keystoreManager.unwrapBase64ToBytes("qwing_identity_key_wrap", securePrefs.dilithiumPrivateKeyWrapped!!)
        try { crypto.sign(offerDigest(sdp, kemCt, encMediaKey), secretKey) } finally { secretKey.fill(0) }
    }.getOrNull()

    /** An offer with the PQ fields must carry the caller's signature over them; a plain offer has none. */
    internal suspend fun verifyOfferSignature(offer: SignalingSocket.SignalEvent.CallOffer): Boolean {
        if (offer.kemCt == null && offer.encMediaKey == null) return true
        val signature = offer.signature ?: return false
        // If the caller's identity key cannot be fetched, the offer is refused.
        val identityKey = fetchIdentityKey(this, offer) ?: return false
        // The digest puts an empty string in place of a missing field, so an offer that carries
        // only one of kemCt and encMediaKey is still checked against its signature.
        return crypto.verify(offerDigest(offer.sdp, offer.kemCt ?: "", offer.encMediaKey ?: ""), signature, identityKey)
    }

    /** The media key of an incoming offer, opened with this side's current or previous signed prekey. */
    private fun openMediaKey(kemCt: String, encMediaKey: String): ByteArray? =
        listOfNotNull(securePrefs.signedPrekeySecret, securePrefs.previousSignedPrekeySecret).firstNotNullOfOrNull { sk ->
            runCatching { crypto.decryptProfileBlob(encMediaKey, mediaKeyWrap(crypto.decapsulate(kemCt, sk))) }.getOrNull()
        }

    // ── Signal handlers ───────────────────────────────────────────────────────

    internal suspend fun handleIncomingOffer(callerId: String, sdp: String, kemCt: String?, encMediaKey: String?) {
        val rejected = lastRejected
        // Offers from a caller declined less than REJECT_COOLDOWN_MS ago are dropped without
        // reply.
        if (rejected != null && rejected.first == callerId &&
            System.currentTimeMillis() - rejected.second < REJECT_COOLDOWN_MS) return
        val current = _callState.value
        // While another call is live, a different caller gets a busy decline. A repeated offer
        // from the current peer is ignored without reply.
        if (current != null && current.phase != CallPhase.ENDED) {
            if (current.contactId != callerId) {
                signaling.send(JsonObject().apply {
                    addProperty("type", "call_decline")
                    addProperty("to", callerId)
                    addProperty("reason", "busy")
                })
            }
            return
        }
        // A key is opened only when both PQ fields are present. If it cannot be opened, mediaKey
        // stays null and the call still rings.
        val mediaKey = if (kemCt != null && encMediaKey != null) openMediaKey(kemCt, encMediaKey) else null
        val contact = runCatching { messengerRepo.loadContacts().firstOrNull { it.contactId == callerId } }.getOrNull()
        // The name falls back from display name to username to the first 8 characters of the
        // caller id. A failed contact load counts as an unknown contact.
        val name = contact?.displayName ?: contact?.username ?: callerId.take(8)
        // Video is judged only by whether the offer SDP holds a video media line.
        val isVideo = sdp.contains("m=video")
        incomingOffer = IncomingOffer(callerId, sdp, mediaKey)
        updateState(CallInfo(callerId, name, CallPhase.INCOMING_RINGING, isVideoCall = isVideo))
        startRingingTimeout()
        // An auto-answer requested before the offer arrived answers now. The stored offer and the
        // INCOMING_RINGING state that acceptCall needs are already in place.
        if (pendingAutoAnswerContactId == callerId) {
            pendingAutoAnswerContactId = null
            return acceptCall()
        }
        val privacy = securePrefs.notificationPrivacy
        // The system call UI is tried first. Only when addIncomingCall returns false does
        // P2PService show the call instead.
        if (!QwingConnectionService.addIncomingCall(context, name, callerId, isVideo, privacy)) {
            P2PService.incomingCall(context, name, callerId, isVideo, privacy)
        }
    }

    internal fun handleCallAnswer(from: String, sdp: String) {
        val current = _callState.value?.takeIf { it.contactId == from } ?: return
        val answer = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        when (current.phase) {
            CallPhase.OUTGOING_RINGING -> {
                ringingTimeout?.cancel()
                updateState(current.copy(phase = CallPhase.CONNECTING))
                // The first answer moves ringing to CONNECTING. If the remote description fails,
                // the call ends with ERROR.
                webrtc.setRemoteDescription(from, answer) { ok -> if (!ok) endCall(EndReason.ERROR) }
                // Buffered candidates are replayed right after the description is requested, and
                // then the connecting timeout starts.
                applyPendingCandidates(from)
                startConnectingTimeout()
            }
            // The answer to an ICE restart or a renegotiation.
            CallPhase.CONNECTING, CallPhase.ACTIVE ->
                webrtc.setRemoteDescription(from, answer) { ok -> if (!ok) webrtc.rollbackLocalDescription(from) }
            else -> {}
        }
    }

    internal fun handleCallDecline(from: String) {
        val current = _callState.value ?: return
        // A decline counts only while this side is still ringing out to that contact. After
        // connecting, it is ignored.
        if (current.contactId == from && current.phase == CallPhase.OUTGOING_RINGING) endCall(EndReason.REJECT)
    }

    internal fun handleCallEnd(from: String) {
        // An end from the current peer ends the call in any live phase; endCall ignores it if the
        // call has already ended.
        if (_callState.value?.contactId == from) endCall(EndReason.PEER_HANGUP)
    }

    internal fun handleRemoteIceCandidate(from: String, candidateJson: String) {
        // A malformed candidate is dropped. A missing sdpMid becomes empty and a missing
        // sdpMLineIndex becomes 0, but a missing candidate string throws and is discarded.
        val candidate = runCatching {
            val json = JsonParser.parseString(candidateJson).asJsonObject
            IceCandidate(json.get("sdpMid")?.asString ?: "", json.get("sdpMLineIndex")?.asInt ?: 0, json.get("candidate").asString)
        }.getOrNull() ?: return
        val current = _callState.value
        // Candidates are applied directly only for the current peer in CONNECTING or ACTIVE. All
        // others, including those from another contact, wait in pendingCandidates.
        if (current?.contactId == from && (current.phase == CallPhase.CONNECTING || current.phase == CallPhase.ACTIVE)) {
            webrtc.addIceCandidate(from, candidate)
        } else {
            pendingCandidates.getOrPut(from) { mutableListOf() }.add(candidate)
        }
    }

    internal fun handleRenegotiationOffer(from: String, sdp: String) {
        val current = _callState.value?.takeIf { it.contactId == from } ?: return
        if (current.phase != CallPhase.CONNECTING && current.phase != CallPhase.ACTIVE) return
        // An offer that adds video turns the call into a video call, as when the peer uses
        // enableCameraMidCall. This handler never sets the flag back to false.
        if (sdp.contains("m=video") && !current.isVideoCall) updateState(current.copy(isVideoCall = true))
        // If no answer can be created, the local description is rolled back and nothing is sent to
        // the peer.
        webrtc.createAnswer(from, SessionDescription(SessionDescription.Type.OFFER, sdp)) { answer ->
            if (answer != null) signaling.sendAnswer(from, answer.description) else webrtc.rollbackLocalDescription(from)
        }
    }
}
