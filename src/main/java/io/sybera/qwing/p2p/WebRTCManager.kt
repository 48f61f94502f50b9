/*
 * Runs WebRTC audio and video calls with any number of contacts from one shared factory.
 * initialize builds the factory, the EGL context and one local microphone track, and
 * createPeerConnection builds a connection per contact id using ICE servers from cached TURN
 * credentials. createOffer, createAnswer and setRemoteDescription drive the SDP exchange, and the
 * opus fmtp line is rewritten before every local description is set. enableFrameEncryption
 * attaches AES-GCM frame cryptors keyed per contact; later video senders and remote tracks get
 * cryptors too, and every cryptor state change feeds the single e2eeActive flow. closePeer tears
 * down one contact, closeAll also resets audio routing and releases the local media, and dispose
 * finally releases the factory, audio module and EGL context.
 */
package io.sybera.qwing.p2p

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.data.remote.TurnCredentialsResponse
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.FrameCryptor
import org.webrtc.FrameCryptorAlgorithm
import org.webrtc.FrameCryptorFactory
import org.webrtc.FrameCryptorKeyProvider
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Requested camera format for startCapture in initializeVideo. VIDEO_MAX_FRAMERATE also caps every
 * video encoding in applyVideoSenderQuality.
 */
private const val VIDEO_CAPTURE_WIDTH = 1280
private const val VIDEO_CAPTURE_HEIGHT = 720
private const val VIDEO_MAX_FRAMERATE = 30
/**
 * Applied as maxBitrateBps on each video encoding, so 2_500_000 means 2.5 Mbps per encoding.
 */
private const val VIDEO_MAX_BITRATE_BPS = 2_500_000

/**
 * Opus fmtp parameters.
 *
 *  + stereo=0 + sprop-stereo=0: mono.
 *  + cbr=0: VBR explicitly.
 *  + maxaveragebitrate=24000: 24 kbps.
 *  + usedtx=0: continuous transmission (DTX off).
 *  + useinbandfec=1: in-band FEC.
 */
private const val OPUS_FMTP_TUNING =
    "useinbandfec=1;usedtx=0;maxaveragebitrate=24000;stereo=0;sprop-stereo=0;cbr=0"

/**
 * One instance serves the whole app, so every caller shares the factory, the local tracks and the
 * per-contact maps below.
 */
@Singleton
class WebRTCManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val signalingSocket: SignalingSocket,
    private val api: QwingApi,
    private val securePrefs: SecurePrefs,
) {
    /**
     * Set only by a fully successful initialize and cleared only by dispose. Every other method
     * treats null as "not initialized" and returns early or reports failure.
     */
    var peerConnectionFactory: PeerConnectionFactory? = null
        private set
    /**
     * Built with hardware echo cancelling and noise suppression, handed to the factory, and
     * released in dispose after the factory.
     */
    private var audioDeviceModule: AudioDeviceModule? = null
    /**
     * Shared EGL context for the encoder and decoder factories and the camera capture thread. It
     * is exposed through eglBaseContext.
     */
    private var eglBase: EglBase? = null
    /**
     * One microphone track added to every peer connection. initialize creates it, and stopAudio
     * disposes it and sets it to null.
     */
    private var localAudioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    /**
     * One camera track shared by all peers. While it is non-null, initializeVideo returns at once,
     * so the camera is started only once however many peers attach it.
     */
    var localVideoTrack: VideoTrack? = null
        private set
    /**
     * The capturer, source and texture helper live and die together with localVideoTrack in
     * initializeVideo and stopVideo.
     */
    private var videoCapturer: CameraVideoCapturer? = null
    private var videoSource: VideoSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null

    /**
     * Set by [setE2eeDisabled]; keeps the E2EE badge off and makes
     * [getSasVerificationWords] return null. Reset for each new peer
     * connection and at peer teardown.
     */
    @Volatile private var e2eeForceDisabled = false

    /**
     * SHA-256 hashes of the per-contact media keys, mixed into the SAS words.
     */
    private val mediaKeyHashes = ConcurrentHashMap<String, ByteArray>()

    /**
     * Holds the log tag and the SAS word table used by getSasVerificationWords.
     */
    companion object {
        private const val TAG = "WebRTCManager"

        /**
         * Words for SAS verification; each hash byte selects one entry.
         */
        private val SAS_WORDLIST = arrayOf(
            "alpha", "bravo", "carbon", "delta", "eagle", "falcon", "gamma", "hotel", "ivory", "juliet", "kilo", "lunar", "metro", "noble", "ocean", "pulse", "quartz", "radar", "sigma", "tango", "ultra", "viper", "whiskey", "xenon", "yellow", "",
            "anchor", "bridge", "cipher", "drift", "ember", "frost", "globe", "haven", "index", "joker", "karma", "laser", "matrix", "nexus", "orbit", "prism", "quest", "relay", "solar", "titan", "unity", "vault", "omega", "", "arrow", "blaze", "coral", "dusk", "echo", "flame", "grace", "", "iron", "jade", "knot", "latch", "maple", "north", "opal", "pearl", "ridge", "storm", "torch", "umbra", "vivid", "waltz", "axiom", "bloom", "crane", "dawn", "edge", "fjord", "glyph", "haze", "inlet", "jazz", "keen", "lily", "mist", "nova", "",
            "pine", "quill", "raven", "slate", "trail", "urge", "vine", "wren", "", "apex", "bolt", "cask", "dome", "elms", "fern", "grit", "helm", "isle", "jest", "kite", "loom", "moss", "nest", "oast", "pact", "ramp", "sift", "tusk", "undo", "void", "weft", "yoke", "zinc", "arch", "barn", "clay", "dune", "flux", "glen", "harp",
            "icon", "jack", "", "lure", "maze", "nape", "oath", "park", "reef", "sage", "tide", "upon", "vast", "wave", "zone", "atom", "bass", "cape", "dash", "fawn", "gale", "husk", "iris", "jolt", "kelp", "lamp", "mane", "node", "oxen", "plum", "rake", "sand", "turf", "veil", "wick", "", "zest", "arid",
            "beam", "cove", "dell", "fang", "gilt", "hull", "itch", "jump", "keel", "link", "mint", "nail", "opus", "port", "raft", "silk", "tray", "ursa", "vale", "wisp", "",
            "aura", "bind", "chop", "drum", "feud", "gush", "hilt", "jamb", "deft", "loft", "moth", "nook", "oryx", "prow", "rose", "spar", "tuft", "vice", "warp",
            "yell", "aqua", "bark", "chip", "drip", "fact", "glow", "hoof", "jeer", "knit", "lava", "mesa", "noon", "oval", "plop", "rind", "sock", "twin", "used", "vent",
            "whim", "grove", "zero", "aide", "bulk", "cede", "dirt", "emit", "flaw", "grab", "hide", "idol", "jury", "", "lend", "meld", "nick", "ogre", "pink", "ruse", "spec",
            "marsh", "utter", "vowel", "wing", "xray", "flint", "zoom", "acre", "brim", "cord",
        )
    }

    /**
     * The EGL context created in initialize, for callers that render video. It is null before
     * initialize and after dispose.
     */
    val eglBaseContext: EglBase.Context? get() = eglBase?.eglBaseContext

    /**
     * Called from PeerObserver.onConnectionChange with the contact id. No thread switch happens
     * here, so the handler runs on WebRTC's callback thread.
     */
    var onConnectionStateChanged: ((String, PeerConnection.PeerConnectionState) -> Unit)? = null
    /**
     * Receives only candidates that pass the webrtcMode filter in PeerObserver.onIceCandidate. The
     * caller must signal them to the remote side.
     */
    var onIceCandidate: ((String, IceCandidate) -> Unit)? = null
    /**
     * Called from onAddTrack for each remote video track, with the contact id it belongs to.
     */
    var onRemoteVideoTrack: ((String, VideoTrack) -> Unit)? = null

    /**
     * Live connections by contact id. The SDP, ICE, stats and encryption methods look the id up
     * here; when it is missing they log and return null, false or nothing.
     */
    private val peers = ConcurrentHashMap<String, PeerConnection>()
    /**
     * Observers are kept beside the connections and removed in closePeer.
     */
    private val observers = ConcurrentHashMap<String, PeerObserver>()
    /**
     * A key provider is present only after enableFrameEncryption. Its presence is what lets
     * createSenderCryptorIfNeeded and onAddTrack attach cryptors to tracks that arrive later.
     */
    private val keyProviders = ConcurrentHashMap<String, FrameCryptorKeyProvider>()
    /**
     * Cryptors per contact. closePeer disposes them through disposeFrameCryptors.
     */
    private val senderCryptors = ConcurrentHashMap<String, MutableList<FrameCryptor>>()
    private val receiverCryptors = ConcurrentHashMap<String, MutableList<FrameCryptor>>()
    /**
     * Track ids of senders that already have a cryptor. The late pass in
     * createSenderCryptorIfNeeded uses it so that no track gets a second cryptor.
     */
    private val encryptedSenderIds = ConcurrentHashMap<String, MutableSet<String>>()

    /**
     * One flag for all peers. Any cryptor reporting OK sets it true, and any failure state sets it
     * false, so with several peers it reflects the most recent event.
     */
    private val _e2eeState = MutableStateFlow(false)
    val e2eeActive: StateFlow<Boolean> = _e2eeState

    /**
     * The flag is global, so the observers of every peer's cryptors stop raising the badge until
     * createPeerConnection or closePeer clears it.
     */
    fun setE2eeDisabled() {
        e2eeForceDisabled = true
        _e2eeState.value = false
        Log.w("WebRTCManager", "E2EE force-disabled for this call \u2014 UI badge will reflect unencrypted state")
    }

    /**
     * Callers set this before createPeerConnection. It decides whether video is offered and
     * attached, and it is read again by createOffer, createAnswer and restartIce; stopVideo sets
     * it back to false.
     */
    var isVideoCall = false

    /**
     * TURN credentials are cached only after a successful fetch, together
     * with the fetch time used for the TTL check.
     */
    @Volatile
    private var cachedTurnCredentials: TurnCredentialsResponse? = null
    /**
     * Wall-clock seconds, compared with the credential ttl in fetchTurnCredentials.
     */
    @Volatile
    private var turnCredentialsFetchedAt: Long = 0

    /**
     * Lazy, so the system service is looked up only on the first routing or focus call.
     */
    private val audioManager: AudioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    /**
     * Kept so resetAudio can abandon exactly the request that configureAudioForCall made.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Synchronized because createPeerConnection calls it from coroutines, and the factory must be
     * built only once.
     */
    @Synchronized
    fun initialize() {
        // Re-entry path. After releaseAudio the factory remains but the microphone track is gone,
        // so only the source and track are rebuilt.
        if (peerConnectionFactory != null) {
            if (localAudioTrack == null) {
                val audioConstraints = MediaConstraints()
                audioSource = peerConnectionFactory!!.createAudioSource(audioConstraints)
                localAudioTrack = peerConnectionFactory!!.createAudioTrack("audio0", audioSource)
                localAudioTrack?.setEnabled(true)
            }
            return
        }

        Log.d("WebRTCManager", "Initializing WebRTC")

        // The internal tracer is off and no field trials are set.
        val initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context)
            .setEnableInternalTracer(false)
            .setFieldTrials("")
            .createInitializationOptions()
        // Process-wide native setup, which must finish before PeerConnectionFactory.builder is
        // used.
        PeerConnectionFactory.initialize(initializationOptions)

        // Use the hardware echo canceler and noise suppressor where available
        audioDeviceModule = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()

        // The EGL context is created before the codec factories because both of them take its
        // context.
        eglBase = EglBase.create()

        val eglCtx = eglBase?.eglBaseContext
        // Returning here leaves peerConnectionFactory null, so the next call runs the full setup
        // again.
        if (eglCtx == null) {
            Log.e("WebRTCManager", "Failed to create EGL context")
            return
        }
        // The two true flags of DefaultVideoEncoderFactory enable the Intel VP8 encoder and H.264
        // high profile. The decoder factory shares the same EGL context.
        val encoderFactory = DefaultVideoEncoderFactory(eglCtx, true, true)
        val decoderFactory = DefaultVideoDecoderFactory(eglCtx)

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()

        // When creation fails, no audio track is made and createPeerConnection will return null.
        if (peerConnectionFactory == null) {
            Log.e("WebRTCManager", "PeerConnectionFactory not created")
        } else {
            // The track id "audio0" is reused on every rebuild, and the track starts enabled, that
            // is, unmuted.
            val audioConstraints = MediaConstraints()
            audioSource = peerConnectionFactory!!.createAudioSource(audioConstraints)
            localAudioTrack = peerConnectionFactory!!.createAudioTrack("audio0", audioSource)
            localAudioTrack?.setEnabled(true)
        }
    }

    /**
     * Returns without effect when initialize has not produced a factory or when a camera track
     * already exists.
     */
    fun initializeVideo() {
        val factory = peerConnectionFactory ?: return
        if (localVideoTrack != null) return

        val enumerator = Camera2Enumerator(context)
        // Picks the first front-facing camera, or else the first camera of any kind.
        val cameraName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()

        if (cameraName == null) {
            Log.w("WebRTCManager", "No camera found")
            return
        }

        // Created with a null event handler. The safe cast turns a capturer of any other type into
        // null.
        videoCapturer = enumerator.createCapturer(cameraName, null) as? CameraVideoCapturer
        if (videoCapturer == null) {
            Log.w("WebRTCManager", "Failed to create video capturer")
            return
        }

        // The capture thread works on textures in the shared EGL context. If eglBase is null, null
        // is passed here.
        surfaceTextureHelper = SurfaceTextureHelper.create(
            "CaptureThread",
            eglBase?.eglBaseContext
        )

        // The isScreencast flag of a camera capturer is passed so the source is configured as a
        // camera source.
        videoSource = factory.createVideoSource(videoCapturer!!.isScreencast)
        val vs = videoSource ?: return
        // The capturer has to be initialized with the texture helper and the source's observer
        // before startCapture, or its frames have no destination.
        videoCapturer!!.initialize(surfaceTextureHelper, context, vs.capturerObserver)
        // Requests 1280x720 at 30 fps.
        videoCapturer!!.startCapture(VIDEO_CAPTURE_WIDTH, VIDEO_CAPTURE_HEIGHT, VIDEO_MAX_FRAMERATE)

        // The track id "video0" is fixed, and the track starts enabled.
        localVideoTrack = factory.createVideoTrack("video0", vs)
        localVideoTrack?.setEnabled(true)
        Log.d("WebRTCManager", "Video track initialized with camera: $cameraName")
    }

    /**
     * [deferVideoTrack] skips starting the camera and adding the local
     * video track; call [addVideoTrackToPeer] later to attach it.
     */
    suspend fun createPeerConnection(
        contactId: String,
        deferVideoTrack: Boolean = false,
    ): PeerConnection? {
        // Makes sure the factory and the microphone track exist, for example after releaseAudio.
        initialize()
        val factory = peerConnectionFactory ?: return null

        // Any earlier connection and its cryptors for this contact are torn down first, so a
        // second call replaces the connection rather than leaving two.
        closePeer(contactId)
        // Each new peer connection starts with E2EE not force-disabled.
        e2eeForceDisabled = false

        // Suspends for the TURN fetch. When the fetch fails the list is empty and ICE has no TURN
        // server.
        val iceServers = buildIceServers()
        // Unified Plan with continual gathering, one bundled transport, and RTCP muxed on the same
        // transport.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            // 'relay' = TURN only, 'direct' = no host candidates, anything else = all
            iceTransportsType = when (securePrefs.webrtcMode) {
                "relay" -> PeerConnection.IceTransportsType.RELAY
                "direct" -> PeerConnection.IceTransportsType.NOHOST
                else -> PeerConnection.IceTransportsType.ALL
            }
            // Milliseconds: at most one connectivity check per second, 60 s without inbound
            // traffic before a pair counts as not receiving, and 15 s between pings on backup
            // pairs.
            iceCheckMinInterval = 1000
            iceConnectionReceivingTimeout = 60000
            iceBackupCandidatePairPingInterval = 15000
            audioJitterBufferFastAccelerate = true
        }

        // The observer keeps the contact id, so every callback it forwards can be tied to the
        // right peer.
        val observer = PeerObserver(contactId)
        var pc: PeerConnection? = null
        // Register the observer before the peer connection is created.
        observers[contactId] = observer
        Log.d(
            "WebRTCManager",
            "Creating PeerConnection: factory=$factory, iceServers=${iceServers.size}, observer=$observer",
        )
        // Failure can come back either as null or as an exception. Both paths end at the null
        // check below.
        try {
            pc = factory.createPeerConnection(
                rtcConfig,
                observer,
            )
        } catch (e: Exception) {
            Log.e("WebRTCManager", "createPeerConnection threw: ${e.javaClass.simpleName}: ${e.message}", e)
            pc = null
        }

        if (pc == null) {
            Log.e("WebRTCManager", "Failed to create PeerConnection for ${contactId.take(8)}")
            return null
        }

        // Audio and video are both placed in stream "stream0", so the remote side sees them in one
        // MediaStream.
        val audioTrack = localAudioTrack
        if (audioTrack != null) {
            pc.addTrack(audioTrack, listOf("stream0"))
        }

        // Video is attached only for video calls without a deferral. initializeVideo starts the
        // camera on its first use.
        if (isVideoCall && !deferVideoTrack) {
            initializeVideo()
            localVideoTrack?.let { vt ->
                pc.addTrack(vt, listOf("stream0"))
            }
        }

        // The connection is registered only after its tracks are added, so other methods never
        // find a half-built connection.
        peers[contactId] = pc
        Log.d("WebRTCManager", "PeerConnection created for ${contactId.take(8)} (video=$isVideoCall, deferVideo=$deferVideoTrack)")
        return pc
    }

    /**
     * Attach the local video track to a PeerConnection created with
     * `deferVideoTrack = true`, and encrypt it if E2EE is already on.
     */
    fun addVideoTrackToPeer(contactId: String) {
        // No offer is created here. The peer receives the new track only after a later offer and
        // answer exchange.
        val pc = peers[contactId] ?: return
        initializeVideo()
        localVideoTrack?.let { vt ->
            pc.addTrack(vt, listOf("stream0"))
            // This encrypts only if enableFrameEncryption has already run for the contact.
            createSenderCryptorIfNeeded(contactId, pc)
        }
    }

    /**
     * Returns without effect unless both a key provider and an encrypted-id set exist for the
     * contact. Senders already listed in that set, such as an audio sender encrypted earlier, are
     * skipped, so only newly added tracks get a cryptor.
     */
    private fun createSenderCryptorIfNeeded(contactId: String, pc: PeerConnection) {
        val keyProvider = keyProviders[contactId] ?: return
        val pf = peerConnectionFactory ?: return
        val alreadyEncrypted = encryptedSenderIds[contactId] ?: return
        for (sender in pc.senders) {
            val track = sender.track() ?: continue
            if (track.id() in alreadyEncrypted) continue
            val cryptor = FrameCryptorFactory.createFrameCryptorForRtpSender(
                pf, sender, contactId,
                FrameCryptorAlgorithm.AES_GCM, keyProvider
            )
            cryptor.setEnabled(true)
            // Same badge rules as the cryptors in enableFrameEncryption.
            cryptor.setObserver { _, state ->
                Log.d("WebRTCManager", "E2EE sender (late): $state")
                when (state) {
                    FrameCryptor.FrameCryptionState.OK -> if (!e2eeForceDisabled) _e2eeState.value = true
                    FrameCryptor.FrameCryptionState.ENCRYPTIONFAILED,
                    FrameCryptor.FrameCryptionState.INTERNALERROR -> _e2eeState.value = false
                    else -> {}
                }
            }
            // The new cryptor is appended to the contact's list, so closePeer disposes it along
            // with the rest.
            senderCryptors.getOrPut(contactId) { mutableListOf() }.add(cryptor)
            alreadyEncrypted.add(track.id())
            Log.d("WebRTCManager", "Late sender cryptor created for ${track.kind()}")
        }
    }

    /**
     * Every failure path calls the callback once with null, and success calls it once with the SDP
     * that was actually set locally.
     */
    fun createOffer(contactId: String, callback: (SessionDescription?) -> Unit) {
        val pc = peers[contactId] ?: run {
            Log.e("WebRTCManager", "No peer for createOffer: ${contactId.take(8)}")
            callback(null)
            return
        }
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            // Video is offered for receiving only on video calls.
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (isVideoCall) "true" else "false"))
        }
        // Prefer H.264 for video calls
        if (isVideoCall) {
            // Runs before createOffer, because codec preferences decide the order of payloads in
            // the m=video line that is offered.
            preferH264Codec(pc)
        }
        pc.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                // The rewrite happens before setLocalDescription, so the local description and the
                // SDP sent to the peer match.
                val tuned = tuneOpusSdp(sdp.description)
                val tunedSdp = SessionDescription(sdp.type, tuned)
                pc.setLocalDescription(object : SdpObserverAdapter() {
                    override fun onSetSuccess() {
                        logAudioSdp("local-offer", tunedSdp.description)
                        // The bitrate and frame-rate caps are applied after each successful local
                        // description, once per negotiation.
                        if (isVideoCall) applyVideoSenderQuality(pc)
                        callback(tunedSdp)
                    }
                    override fun onSetFailure(error: String) {
                        Log.e("WebRTCManager", "Set local offer failed for ${contactId.take(8)}: $error")
                        callback(null)
                    }
                }, tunedSdp)
            }
            override fun onCreateFailure(error: String) {
                Log.e("WebRTCManager", "Offer creation failed for ${contactId.take(8)}: $error")
                callback(null)
            }
        }, constraints)
    }

    /**
     * Each stage runs inside the previous stage's success callback: set the remote offer, create
     * the answer, rewrite opus, then set the local answer. The answer is therefore never built
     * before the offer is applied.
     */
    fun createAnswer(contactId: String, offer: SessionDescription, callback: (SessionDescription?) -> Unit) {
        val pc = peers[contactId] ?: run {
            Log.e("WebRTCManager", "No peer for createAnswer: ${contactId.take(8)}")
            callback(null)
            return
        }
        pc.setRemoteDescription(
            object : SdpObserverAdapter() {
                override fun onSetSuccess() {
                    logAudioSdp("remote-offer", offer.description)
                    pc.createAnswer(object : SdpObserverAdapter() {
                        override fun onCreateSuccess(sdp: SessionDescription) {
                            // The opus rewrite is the same as for offers, so both directions carry
                            // the same fmtp parameters.
                            val tunedSdp = SessionDescription(sdp.type, tuneOpusSdp(sdp.description))
                            pc.setLocalDescription(object : SdpObserverAdapter() {
                                override fun onSetSuccess() {
                                    logAudioSdp("local-answer", tunedSdp.description)
                                    if (isVideoCall) applyVideoSenderQuality(pc)
                                    callback(tunedSdp)
                                }
                                override fun onSetFailure(error: String) {
                                    Log.e("WebRTCManager", "Set local answer failed for ${contactId.take(8)}: $error")
                                    callback(null)
                                }
                            }, tunedSdp)
                        }
                        override fun onCreateFailure(error: String) {
                            Log.e("WebRTCManager", "Answer creation failed for ${contactId.take(8)}: $error")
                            callback(null)
                        }
                    }, MediaConstraints())
                }
                override fun onSetFailure(error: String) {
                    Log.e("WebRTCManager", "Set remote offer failed for ${contactId.take(8)}: $error")
                    callback(null)
                }
            },
            offer,
        )
    }

    /**
     * Diagnostic: logs the audio section of an SDP, i.e. the m=audio line
     * plus its direction and opus lines.
     */
    internal fun logAudioSdp(tag: String, sdp: String) {
        // Splitting on both CRLF and LF handles SDP with either line ending.
        val lines = sdp.split("\r\n", "\n")
        val sb = StringBuilder()
        var inAudio = false
        for (line in lines) {
            // An m=audio line starts the audio section and is shown in brackets.
            if (line.startsWith("m=audio")) {
                sb.append("[").append(line).append("] ")
                inAudio = true
                continue
            }
            // Any other m= line ends the audio section, so video lines are not logged.
            if (line.startsWith("m=") && !line.startsWith("m=audio")) {
                inAudio = false
            }
            if (!inAudio) continue
            // Example: "m=audio 9 UDP/TLS/RTP/SAVPF 111" followed by "a=rtpmap:111 opus/48000/2"
            // logs "[m=audio 9 UDP/TLS/RTP/SAVPF 111] a=rtpmap:111 opus/48000/2 | ".
            if (line == "a=sendrecv" || line == "a=recvonly" ||
                line == "a=sendonly" || line == "a=inactive" ||
                line.contains("opus", true) ||
                line.startsWith("a=fmtp:")
            ) {
                sb.append(line).append(" | ")
            }
        }
        Log.d("WebRTCManager", "SDP-AUDIO[$tag]: $sb")
    }

    /**
     * Forces the opus parameters: in-band FEC on, DTX off, 24 kbps average
     * bitrate cap, mono and variable bitrate. Returns the SDP unchanged when
     * there is no opus rtpmap or FEC and the bitrate cap are already set.
     */
    internal fun tuneOpusSdp(sdp: String): String {
        // (?m) makes ^ and $ work per line. Example: "a=rtpmap:111 opus/48000/2" captures payload
        // 111.
        val rtpmapRegex = Regex("(?m)^a=rtpmap:(\\d+) opus/\\d+/?\\d*\\s*$")
        // Only the first opus rtpmap sets the payload. An SDP without opus is returned unchanged.
        val payload = rtpmapRegex.find(sdp)?.groupValues?.getOrNull(1) ?: return sdp
        // Group 1 keeps the "a=fmtp:111 " prefix, and group 2 holds the parameter list that gets
        // rewritten.
        val fmtpRegex = Regex("(?m)^(a=fmtp:$payload )(.*)$")
        val fmtpMatch = fmtpRegex.find(sdp)
        return if (fmtpMatch != null) {
            val existing = fmtpMatch.groupValues[2]
            // Both checks must pass for the early exit. With "minptime=10;useinbandfec=1" the
            // bitrate key is missing, so the line is rewritten.
            if (existing.contains("useinbandfec=1") && existing.contains("maxaveragebitrate=")) {
                sdp
            } else {
                // The keys being forced are removed and all other parameters are kept. Example:
                // "minptime=10;useinbandfec=1" filters down to "minptime=10" and becomes
                // "minptime=10;useinbandfec=1;usedtx=0;maxaveragebitrate=24000;stereo=0;sprop-stereo=0;cbr=0".
                val merged = existing.split(';')
                    .map { it.trim() }
                    .filter {
                        it.isNotEmpty() &&
                            !it.startsWith("useinbandfec=") &&
                            !it.startsWith("usedtx=") &&
                            !it.startsWith("maxaveragebitrate=") &&
                            !it.startsWith("stereo=") &&
                            !it.startsWith("sprop-stereo=") &&
                            !it.startsWith("cbr=")
                    }
                    .joinToString(";")
                // When no other parameters remain, the result avoids a leading semicolon.
                val newParams = if (merged.isEmpty())
                    "useinbandfec=1;usedtx=0;maxaveragebitrate=24000;stereo=0;sprop-stereo=0;cbr=0"
                else
                    "$merged;useinbandfec=1;usedtx=0;maxaveragebitrate=24000;stereo=0;sprop-stereo=0;cbr=0"
                // The whole matched fmtp line is swapped for the rebuilt one, and the
                // "a=fmtp:<payload> " prefix is kept.
                sdp.replace(fmtpMatch.value, "${fmtpMatch.groupValues[1]}$newParams")
            }
        } else {
            // Otherwise append the parameters to the rtpmap match.
            rtpmapRegex.replace(sdp) { mr ->
                "${mr.value}\r\na=fmtp:$payload useinbandfec=1;usedtx=0;maxaveragebitrate=24000;stereo=0;sprop-stereo=0;cbr=0"
            }
        }
    }

    /** Caps every video sender at 2.5 Mbps and 30 fps, keeping the frame
     * rate and lowering resolution under bandwidth pressure. */
    internal fun applyVideoSenderQuality(pc: PeerConnection) {
        // Senders without a track and non-video senders are skipped. A failure on one sender is
        // logged and the loop goes on to the next.
        val senders = pc.senders
        for (sender in senders) {
            val track = sender.track() ?: continue
            if (track.kind() != "video") continue
            try {
                // The parameters object has effect only once it is passed back through
                // setParameters below.
                val params = sender.parameters
                // Under pressure, resolution is lowered so the frame rate can stay.
                params.degradationPreference =
                    RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
                for (enc in params.encodings) {
                    enc.maxBitrateBps = VIDEO_MAX_BITRATE_BPS
                    enc.maxFramerate = VIDEO_MAX_FRAMERATE
                }
                sender.setParameters(params)
                Log.d("WebRTCManager", "Video sender tuned: 2500 kbps, 30 fps, MAINTAIN_FRAMERATE");
            } catch (e: Exception) {
                Log.w("WebRTCManager", "Failed to tune video sender: ${e.message}")
            }
        }
    }

    /**
     * Reorders the video codec preferences of every video transceiver so
     * H.264 comes first. This is a preference, not a requirement.
     */
    internal fun preferH264Codec(pc: PeerConnection) {
        // Needs the factory to read the codec list the sender supports. Without a factory this
        // does nothing.
        val pf = peerConnectionFactory ?: return
        try {
            val capabilities = pf.getRtpSenderCapabilities(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            )
            val codecs = capabilities.codecs ?: return
            // The sort is stable, so every H264 entry comes first and the rest keep their order.
            // Example: [VP8, VP9, H264, AV1] becomes [H264, VP8, VP9, AV1].
            val preferred = codecs.sortedWith(compareBy { if (it.name.equals("H264", ignoreCase = true)) 0 else 1 })
            val transceivers = pc.transceivers
            for (t in transceivers) {
                if (t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    // Set on every video transceiver. Any exception is caught below, so offer
                    // creation still goes ahead.
                    t.setCodecPreferences(preferred)
                }
            }
        } catch (e: Exception) {
            Log.w("WebRTCManager", "Failed to set codec preferences: ${e.message}")
        }
    }

    /**
     * Used to apply a remote answer. The optional callback gets false when the peer is missing or
     * the set fails, and true on success.
     */
    fun setRemoteDescription(contactId: String, sdp: SessionDescription, callback: ((Boolean) -> Unit)? = null) {
        val pc = peers[contactId] ?: run {
            Log.w("WebRTCManager", "setRemoteDescription: no peer for ${contactId.take(8)}")
            callback?.invoke(false)
            return
        }
        pc.setRemoteDescription(object : SdpObserverAdapter() {
            override fun onSetSuccess() {
                Log.d("WebRTCManager", "Remote description set for ${contactId.take(8)}")
                callback?.invoke(true)
            }
            override fun onSetFailure(error: String) {
                Log.e("WebRTCManager", "setRemoteDescription failed for ${contactId.take(8)}: $error")
                callback?.invoke(false)
            }
        }, sdp)
    }

    /**
     * Trigger an ICE restart on an existing peer connection. Creates a new
     * offer with the `IceRestart` constraint and delivers it via callback.
     * The caller is responsible for sending the offer to the peer.
     */
    fun restartIce(contactId: String, callback: (SessionDescription?) -> Unit) {
        // The flow matches createOffer but skips the H.264 preference and the video caps. The
        // IceRestart constraint makes the offer carry new ICE credentials.
        val pc = peers[contactId] ?: run {
            Log.w("WebRTCManager", "No peer for ICE restart: ${contactId.take(8)}")
            callback(null)
            return
        }
        Log.d("WebRTCManager", "Triggering ICE restart for ${contactId.take(8)}")
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (isVideoCall) "true" else "false"))
        }
        pc.createOffer(object : SdpObserverAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                // Apply the same Opus tuning as the initial offer.
                val tuned = tuneOpusSdp(sdp.description)
                val tunedSdp = SessionDescription(sdp.type, tuned)
                pc.setLocalDescription(object : SdpObserverAdapter() {
                    override fun onSetSuccess() {
                        logAudioSdp("ice-restart", tunedSdp.description)
                        callback(tunedSdp)
                    }
                    override fun onSetFailure(error: String) {
                        Log.e("WebRTCManager", "Set ICE restart offer failed for ${contactId.take(8)}: $error")
                        callback(null)
                    }
                }, tunedSdp)
            }
            override fun onCreateFailure(error: String) {
                Log.e("WebRTCManager", "ICE restart offer failed: $error")
                callback(null)
            }
        }, constraints)
    }

    /**
     * A candidate that arrives before the peer exists, or after it closes, is logged and dropped,
     * not queued.
     */
    fun addIceCandidate(contactId: String, candidate: IceCandidate) {
        val pc = peers[contactId] ?: run {
            Log.w("WebRTCManager", "No peer for ICE candidate: ${contactId.take(8)}")
            return
        }
        pc.addIceCandidate(candidate)
    }

    /**
     * Attaches AES-GCM frame cryptors, sharing one key, to every existing
     * sender and receiver of this PeerConnection. Cryptors are disposed in
     * [closePeer].
     */
    fun enableFrameEncryption(contactId: String, mediaKey: ByteArray) {
        // Without a peer or a factory this returns before any key provider is made.
        val pc = peers[contactId] ?: run {
            Log.w("WebRTCManager", "No peer for enableFrameEncryption")
            return
        }
        val pf = peerConnectionFactory ?: return

        // Shared-key provider; the media key is installed at index 0.
        val keyProvider = FrameCryptorFactory.createFrameCryptorKeyProvider(
            true, ByteArray(0), 0, ByteArray(0), 1, 1, true,
        )
        // The media key goes into key index 0, the index the cryptors below use.
        keyProvider.setSharedKey(0, mediaKey)
        // Replace any previous provider for this peer and dispose it.
        keyProviders.remove(contactId)?.dispose()
        keyProviders[contactId] = keyProvider

        // Built locally and stored at the end, so the maps swap to the complete lists at once.
        val senders = mutableListOf<FrameCryptor>()
        val receivers = mutableListOf<FrameCryptor>()
        val encryptedIds = mutableSetOf<String>()

        // Senders without a track are skipped and left for createSenderCryptorIfNeeded. Encrypted
        // track ids are recorded so that pass skips them.
        for (sender in pc.senders) {
            val trackId = sender.track()?.id() ?: continue
            // Each cryptor is created with the contact id as its participant id and with the
            // provider installed above.
            val cryptor = FrameCryptorFactory.createFrameCryptorForRtpSender(
                pf, sender, contactId, FrameCryptorAlgorithm.AES_GCM, keyProvider
            )
            cryptor.setEnabled(true)
            cryptor.setObserver { _, state ->
                Log.d("WebRTCManager", "E2EE sender: $state")
                when (state) {
                    FrameCryptor.FrameCryptionState.OK -> if (!e2eeForceDisabled) _e2eeState.value = true
                    FrameCryptor.FrameCryptionState.ENCRYPTIONFAILED,
                    FrameCryptor.FrameCryptionState.INTERNALERROR -> _e2eeState.value = false
                    else -> {}
                }
            }
            senders.add(cryptor)
            encryptedIds.add(trackId)
        }

        // Receivers without a track are skipped. Tracks that arrive later get cryptors in
        // PeerObserver.onAddTrack, which also uses this key provider.
        for (receiver in pc.receivers) {
            receiver.track() ?: continue
            val cryptor = FrameCryptorFactory.createFrameCryptorForRtpReceiver(
                pf, receiver, contactId, FrameCryptorAlgorithm.AES_GCM, keyProvider
            )
            cryptor.setEnabled(true)
            cryptor.setObserver { _, state ->
                Log.d("WebRTCManager", "E2EE receiver: $state")
                when (state) {
                    // The receiver watches DECRYPTIONFAILED where the sender watches
                    // ENCRYPTIONFAILED. Both of them, and INTERNALERROR, clear the badge.
                    FrameCryptor.FrameCryptionState.OK -> if (!e2eeForceDisabled) _e2eeState.value = true
                    FrameCryptor.FrameCryptionState.DECRYPTIONFAILED,
                    FrameCryptor.FrameCryptionState.INTERNALERROR -> _e2eeState.value = false
                    else -> {}
                }
            }
            receivers.add(cryptor)
        }

        // Whatever lists were stored before for this contact are replaced.
        senderCryptors[contactId] = senders
        receiverCryptors[contactId] = receivers
        encryptedSenderIds[contactId] = encryptedIds
        Log.d("WebRTCManager", "E2EE enabled: ${senders.size} senders, ${receivers.size} receivers")
    }

    /**
     * Cryptors are disposed before the key provider they were built with.
     */
    private fun disposeFrameCryptors(contactId: String) {
        senderCryptors.remove(contactId)?.forEach { it.dispose() }
        receiverCryptors.remove(contactId)?.forEach { it.dispose() }
        encryptedSenderIds.remove(contactId)
        keyProviders.remove(contactId)?.dispose()
        // Clear the E2EE badge state when the peer closes.
        e2eeForceDisabled = false
        _e2eeState.value = false
    }

    /**
     * Stores the SHA-256 hash of the media key for SAS computation.
     */
    fun setMediaKeyForSas(contactId: String, mediaKey: ByteArray) {
        // Only the digest is kept. Entries stay after closePeer and are overwritten by the next
        // call for the same contact.
        val hash = MessageDigest.getInstance("SHA-256").digest(mediaKey)
        mediaKeyHashes[contactId] = hash
    }

    /**
     * Eight SAS words derived from
     * `SHA-256( sorted(local_fp, remote_fp) joined by ":" || media_key_hash )`,
     * one word per hash byte.
     *
     * Returns null when:
     *   - E2EE is force-disabled,
     *   - the peer is missing or lacks a local or remote description,
     *   - either SDP lacks an `a=fingerprint:` line,
     *   - no media key hash is registered for this peer.
     */
    fun getSasVerificationWords(contactId: String): String? {
        // The checks below return null at the first missing input, before any hashing.
        if (e2eeForceDisabled) return null
        val pc = peers[contactId] ?: return null
        val localSdp = pc.localDescription?.description ?: return null
        val remoteSdp = pc.remoteDescription?.description ?: return null
        val localFp = extractFingerprint(localSdp) ?: return null
        val remoteFp = extractFingerprint(remoteSdp) ?: return null
        val mediaKeyHash = mediaKeyHashes[contactId] ?: return null

        // Sorting makes both ends build the same string, whichever side is local. Example:
        // "sha-256 AA:.." and "sha-256 BB:.." become "sha-256 AA:..:sha-256 BB:..".
        val sorted = if (localFp < remoteFp) "$localFp:$remoteFp" else "$remoteFp:$localFp"
        // The UTF-8 bytes of the fingerprint string are followed by the 32-byte hash of the media
        // key.
        val input = sorted.toByteArray(Charsets.UTF_8) + mediaKeyHash
        val hash = MessageDigest.getInstance("SHA-256").digest(input)
        // Uses the first 8 digest bytes. Each is masked to 0..255 before the modulo, so byte 0xFD
        // (-3 as a Kotlin Byte) counts as 253 and never gives a negative index.
        return (0 until 8).joinToString(" ") { i ->
            val idx = (hash[i].toInt() and 0xFF) % SAS_WORDLIST.size
            SAS_WORDLIST[idx]
        }
    }

    /**
     * Returns the value after the prefix on the first fingerprint line in the whole SDP, algorithm
     * name included, for example "sha-256 AB:CD:..". lines() copes with CRLF.
     */
    private fun extractFingerprint(sdp: String): String? {
        for (line in sdp.lines()) {
            if (line.startsWith("a=fingerprint:")) {
                return line.substringAfter("a=fingerprint:")
            }
        }
        return null
    }

    private suspend fun fetchTurnCredentials(): TurnCredentialsResponse? {
        // Wall-clock seconds, the same unit as turnCredentialsFetchedAt and the credential ttl.
        val now = System.currentTimeMillis() / 1000
        val cached = cachedTurnCredentials
        // The cache is reused until 300 s before expiry. Example: with ttl 3600 fetched at t, it
        // is reused until t+3300, and a ttl of 300 or less is never reused.
        if (cached != null && now - turnCredentialsFetchedAt < cached.ttl - 300) {
            return cached
        }
        return try {
            // Suspends on the network call. Both the cache and the fetch time are updated only
            // after it returns.
            val resp = api.getTurnCredentials()
            cachedTurnCredentials = resp
            turnCredentialsFetchedAt = System.currentTimeMillis() / 1000  // only set time after successful fetch
            resp
        } catch (e: Exception) {
            Log.e("WebRTCManager", "Failed to fetch TURN credentials: ${e.message}")
            null
        }
    }

    /**
     * Read-only alias of peerConnectionFactory.
     */
    val peerConnectionFactoryOrNull: PeerConnectionFactory? get() = peerConnectionFactory

    /**
     * Gives callers outside the class the same ICE server list, built from cached or freshly
     * fetched TURN credentials.
     */
    suspend fun buildIceServersPublic(): List<PeerConnection.IceServer> = buildIceServers()

    // Re-fetch TURN credentials and push the new ICE server set into every
    // active peer connection.
    suspend fun refreshTurnCredentials() {
        // Clearing the cache forces a network fetch even while the old credentials are still
        // valid.
        cachedTurnCredentials = null
        val iceServers = buildIceServers()
        // When the fetch fails, every peer keeps its current configuration.
        if (iceServers.isEmpty()) {
            Log.w("WebRTCManager", "TURN refresh got no servers; skipping config update")
            return
        }
        // Mirrors the configuration in createPeerConnection. setConfiguration replaces the whole
        // configuration, so a field changed there needs the same change here.
        for ((contactId, pc) in peers) {
            try {
                val cfg = PeerConnection.RTCConfiguration(iceServers).apply {
                    sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                    continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                    bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
                    rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
                    iceTransportsType = when (securePrefs.webrtcMode) {
                        "relay" -> PeerConnection.IceTransportsType.RELAY
                        "direct" -> PeerConnection.IceTransportsType.NOHOST
                        else -> PeerConnection.IceTransportsType.ALL
                    }
                    iceCheckMinInterval = 1000
                    iceConnectionReceivingTimeout = 60000
                    iceBackupCandidatePairPingInterval = 15000
                    audioJitterBufferFastAccelerate = true
                }
                // A failure on one peer is logged, and the remaining peers are still updated.
                pc.setConfiguration(cfg)
                Log.d("WebRTCManager", "TURN refresh applied to ${contactId.take(8)}")
            } catch (e: Exception) {
                Log.w("WebRTCManager", "TURN refresh failed for ${contactId.take(8)}: ${e.message}")
            }
        }
    }

    // Never log TURN credentials or ICE server strings. Only the
    // server-provided TURN entry is used.
    private suspend fun buildIceServers(): List<PeerConnection.IceServer> {
        // The list holds at most one entry: the TURN server with its username and credential.
        val servers = mutableListOf<PeerConnection.IceServer>()
        val turn = fetchTurnCredentials()
        if (turn != null) {
            Log.d("WebRTCManager", "TURN credentials obtained (also acts as STUN)")
            // All URLs the server returned share one IceServer entry.
            servers.add(
                PeerConnection.IceServer.builder(turn.urls)
                    .setUsername(turn.username)
                    .setPassword(turn.credential)
                    .createIceServer()
            )
        } else {
            Log.w("WebRTCManager", "No TURN credentials available; call may fail behind symmetric NAT")
        }
        return servers
    }

    /**
     * Reports whether the first succeeded or in-progress candidate pair uses
     * a non-relay local candidate (true) or a relay (false); null when there
     * is no peer or no such pair.
     */
    fun isP2P(contactId: String, callback: (Boolean?) -> Unit) {
        val pc = peers[contactId] ?: run { callback(null); return }
        // getStats is asynchronous. The callback runs from the stats callback, not on the calling
        // thread.
        pc.getStats { report ->
            var result: Boolean? = null
            for (stat in report.statsMap.values) {
                // Only candidate-pair entries that carry a state are considered.
                if (stat.type != "candidate-pair" || !stat.members.containsKey("state")) continue
                val state = stat.members["state"] as? String
                if (state != "succeeded" && state != "in-progress") continue
                // The local candidate is looked up by id in the same report.
                val localCandidateId = stat.members["localCandidateId"] as? String ?: continue
                val type = report.statsMap[localCandidateId]?.members?.get("candidateType") as? String
                // Any type other than relay, such as host, srflx or prflx, counts as direct. The
                // loop stops at the first qualifying pair in the map's iteration order.
                result = (type != "relay")  // relay = TURN, anything else = P2P
                break
            }
            callback(result)
        }
    }

    fun toggleMute(): Boolean {
        // Returns the new enabled state: true means the microphone is now live. With no track it
        // returns false and changes nothing.
        val enabled = localAudioTrack?.enabled() ?: true
        localAudioTrack?.setEnabled(!enabled)
        return !enabled
    }

    /** Absolute mute/unmute. */
    fun setMuted(muted: Boolean) {
        // muted=true disables the track. With no track this does nothing.
        localAudioTrack?.setEnabled(!muted)
    }

    /**
     * Current speaker state. On API 31+ reads
     * `AudioManager.getCommunicationDevice()`; below that falls back to
     * `AudioManager.isSpeakerphoneOn`.
     */
    private fun isSpeakerOn(): Boolean {
        // Android 12 (API 31) and later.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        } else {
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn
        }
    }

    private fun setSpeakerOnImpl(enabled: Boolean) {
        // On API 31 and later, the first available communication device of the target type is
        // selected. If there is none, only the legacy flag below changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val targetType = if (enabled) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            } else {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            }
            val dev = audioManager.availableCommunicationDevices
                .firstOrNull { it.type == targetType }
            if (dev != null) {
                // An exception counts the same as a false result and is only logged.
                val ok = try {
                    audioManager.setCommunicationDevice(dev)
                } catch (e: Exception) {
                    Log.w("WebRTCManager", "setCommunicationDevice threw: ${e.message}")
                    false
                }
                if (!ok) {
                    Log.d("WebRTCManager", "setCommunicationDevice returned false \u2014 falling back to legacy")
                }
            }
        }
        // The legacy speakerphone flag is always set as well.
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = enabled
    }

    fun toggleSpeaker(): Boolean {
        // Reads the current route from the system rather than a cached flag, so changes made
        // elsewhere are taken into account.
        val next = !isSpeakerOn()
        setSpeakerOnImpl(next)
        return next
    }

    /** Absolute speaker on/off. */
    fun setSpeaker(enabled: Boolean) {
        // Unlike toggleSpeaker, this does not read the current state first.
        setSpeakerOnImpl(enabled)
    }

    /**
     * Switches audio to communication mode with the speaker off and
     * requests transient exclusive audio focus for voice communication.
     */
    fun configureAudioForCall() {
        // The mode is set before the speaker flag and the focus request.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = false
        try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            // Transient exclusive focus asks other apps to pause their audio for the whole call.
            val req = AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
            ).setAudioAttributes(attrs).build()
            // Stored before the request, so resetAudio will abandon it whatever the request
            // returns.
            audioFocusRequest = req
            audioManager.requestAudioFocus(req)
        } catch (e: Exception) {
            Log.w("WebRTCManager", "audio focus request failed: ${e.message}")
        }
    }

    fun resetAudio() {
        // Release audio focus and return to normal audio mode.
        audioFocusRequest?.let {
            // Exceptions are ignored so the mode and speaker reset below still run.
            try { audioManager.abandonAudioFocusRequest(it) }
            catch (_: Exception) {}
        }
        audioFocusRequest = null
        // Normal mode and speaker off undo what configureAudioForCall set.
        audioManager.mode = AudioManager.MODE_NORMAL
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = false
    }

    fun closePeer(contactId: String) {
        // Cryptors and the key provider are released before the connection closes.
        disposeFrameCryptors(contactId)  // Dispose frame cryptors + key provider
        peers.remove(contactId)?.let {
            try {
                // close ends the transports, and dispose then frees the native object. Both are
                // inside the try, so an error is only logged.
                it.close()
                it.dispose()
            } catch (e: Exception) {
                Log.w("WebRTCManager", "Error closing peer ${contactId.take(8)}: ${e.message}")
            }
        }
        // Removed even when there was no connection, so an observer whose creation failed does not
        // linger.
        observers.remove(contactId)
        Log.d("WebRTCManager", "Peer closed: ${contactId.take(8)}")
    }

    fun closeAll() {
        // The keys are copied first, because closePeer removes entries from the map being walked.
        for (cid in peers.keys.toList()) {
            closePeer(cid)
        }
        // Audio focus, the local tracks and the camera are released. The factory is kept, so
        // initialize can rebuild the microphone track.
        resetAudio()
        stopAudio()
        stopVideo()
    }

    private fun stopAudio() {
        // Sets both fields to null, so initialize sees a missing track and rebuilds it.
        localAudioTrack?.dispose()
        localAudioTrack = null
        audioSource?.dispose()
        audioSource = null
    }

    /**
     * Release the microphone track and audio source without tearing down the
     * factory or EGL; [initialize] re-creates the local audio track.
     */
    fun releaseAudio() {
        // Peer connections keep their senders. Their audio carries nothing until a new track is
        // attached.
        stopAudio()
    }

    /**
     * Release only the camera without tearing down audio or the peer
     * connections. Uses the same teardown as [closeAll], so [isVideoCall]
     * is reset to false.
     */
    fun releaseVideo() {
        // The connections stay open. Their video senders stop carrying frames once the track is
        // disposed.
        stopVideo()
    }

    private fun stopVideo() {
        try {
            videoCapturer?.stopCapture()
        } catch (e: Exception) {
            // stopCapture may throw; dispose below still runs.
        }
        // The capturer, track, source and texture helper are disposed in turn, and each field is
        // set to null.
        videoCapturer?.dispose()
        videoCapturer = null
        localVideoTrack?.dispose()
        localVideoTrack = null
        videoSource?.dispose()
        videoSource = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        // Clearing the flag means later offers and connections are audio-only until a caller sets
        // it again.
        isVideoCall = false
    }

    fun dispose() {
        // closeAll has already released the peers, the audio track and the camera. The factory,
        // audio module and EGL context are released last.
        closeAll()
        localAudioTrack?.dispose()
        localAudioTrack = null
        audioSource?.dispose()
        audioSource = null
        // After the factory is set to null, the next initialize runs the full setup again.
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        audioDeviceModule?.release()
        audioDeviceModule = null
        eglBase?.release()
        eglBase = null
    }

    fun toggleVideo(): Boolean {
        // Returns the new enabled state. With no track it returns true and changes nothing.
        val isOn = localVideoTrack?.enabled() ?: false
        localVideoTrack?.setEnabled(!isOn)
        return !isOn
    }

    fun switchCamera() {
        // Cycles to the next camera. A null handler means the result is not reported.
        videoCapturer?.switchCamera(null)
    }

    /**
     * Roll back the local description after a failed remote SDP so the
     * PeerConnection is not stuck in have-local-offer state.
     */
    fun rollbackLocalDescription(contactId: String) {
        val pc = peers[contactId] ?: return
        try {
            // A ROLLBACK description with an empty SDP. The plain adapter ignores the asynchronous
            // result, and only a synchronous throw is logged.
            pc.setLocalDescription(SdpObserverAdapter(),
                SessionDescription(SessionDescription.Type.ROLLBACK, ""))
        } catch (e: Exception) {
            Log.w("WebRTCManager", "Rollback failed for ${contactId.take(8)}: ${e.message}")
        }
    }

    // Per-peer observer; an inner class so it can reach the manager's state.
    private inner class PeerObserver(private val contactId: String) : PeerConnection.Observer {
        /**
         * Signaling, gathering, receiving, stream and data-channel events are ignored. Only
         * connection state, candidates and added tracks are acted on.
         */
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            Log.d("WebRTCManager", "ICE connection ${contactId.take(8)}: $state")
        }
        /**
         * Every state, including FAILED and CLOSED, is passed on to the manager's callback with
         * this contact id.
         */
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            Log.d("WebRTCManager", "Connection state ${contactId.take(8)}: $newState")
            onConnectionStateChanged?.invoke(contactId, newState)
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidate(candidate: IceCandidate) {
            // 'auto' mode drops host candidates with a public address;
            // 'direct' mode also drops relay candidates.
            val parts = candidate.sdp.removePrefix("candidate:").split(" ")
            val idx = parts.indexOf("typ")
            val type = if (idx >= 0 && idx + 1 < parts.size) parts[idx + 1] else ""
            // If the string has fewer than 5 tokens, the address is empty, which counts as public
            // and gets filtered in auto and direct modes.
            val addr = if (parts.size >= 5) parts[4] else ""
            // The mode is read for each candidate, so a preference change affects candidates
            // gathered afterwards. Relay mode does no filtering here.
            val mode = securePrefs.webrtcMode
            if (mode == "auto") {
                if (type == "host" && !isPrivateOrObscuredAddress(addr)) {
                    Log.d("WebRTCManager", "Filtered public host candidate for ${contactId.take(8)}")
                    return
                }
            } else if (mode == "direct") {
                if (type == "relay") {
                    Log.d("WebRTCManager", "Direct mode: filtered relay candidate for ${contactId.take(8)}")
                    return
                }
                if (type == "host" && !isPrivateOrObscuredAddress(addr)) {
                    Log.d("WebRTCManager", "Direct mode: filtered public host for ${contactId.take(8)}")
                    return
                }
            }
            // Candidates that survive the filter go out through the manager's onIceCandidate, not
            // this override.
            Log.d("WebRTCManager", "ICE candidate for ${contactId.take(8)} ($type)")
            this@WebRTCManager.onIceCandidate?.invoke(contactId, candidate)
        }
        private fun isPrivateOrObscuredAddress(addr: String): Boolean {
            // mDNS-obfuscated host candidate ends in .local — always safe.
            if (addr.endsWith(".local", true)) return true
            // Loopback addresses for IPv4 and IPv6.
            if (addr == "127.0.0.1" || addr == "::1") return true
            if (addr.startsWith("10.")) return true
            if (addr.startsWith("192.168.")) return true
            if (addr.startsWith("169.254.")) return true
            if (addr.startsWith("172.")) {
                val second = addr.split('.').getOrNull(1)?.toIntOrNull() ?: -1
                if (second in 16..31) return true
            }
            val lower = addr.lowercase()
            // IPv6 unique-local (fc00::/7) and link-local (fe80::) addresses.
            if (lower.startsWith("fc") || lower.startsWith("fd") || lower.startsWith("fe80:")) return true
            return false
        }
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        /**
         * Fires for each new remote track.
         */
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<MediaStream>) {
            Log.d("WebRTCManager", "Remote track added: ${receiver.track()?.kind()}")
            val track = receiver.track()
            // Only video tracks go to the UI callback. Audio plays without one.
            if (track is VideoTrack) {
                onRemoteVideoTrack?.invoke(contactId, track)
            }
            // Late receiver cryptor: if E2EE was enabled before this track arrived
            val pid = contactId
            val pf = peerConnectionFactory
            val kp = keyProviders[pid]
            // A key provider here means enableFrameEncryption ran earlier, so the new receiver
            // gets a cryptor with the same key.
            if (kp != null && pf != null && track != null) {
                val cryptor = FrameCryptorFactory.createFrameCryptorForRtpReceiver(
                    pf, receiver, pid, FrameCryptorAlgorithm.AES_GCM, kp
                )
                cryptor.setEnabled(true)
                cryptor.setObserver { _, state ->
                    Log.d("WebRTCManager", "E2EE receiver (late): $state")
                    // Same badge rules as the receivers created in enableFrameEncryption.
                    if (state == FrameCryptor.FrameCryptionState.OK && !e2eeForceDisabled) _e2eeState.value = true
                    else if (state == FrameCryptor.FrameCryptionState.DECRYPTIONFAILED ||
                             state == FrameCryptor.FrameCryptionState.INTERNALERROR) _e2eeState.value = false
                }
                // Appended to the contact's receiver list, so closePeer disposes it.
                receiverCryptors.getOrPut(pid) { mutableListOf() }.add(cryptor)
                Log.d("WebRTCManager", "Late receiver cryptor created for ${track.kind()}")
            }
        }
    }
}
