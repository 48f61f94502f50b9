/*
 * Keeps one authenticated WebSocket open to a signaling server. It turns outgoing JSON commands
 * into text frames, and turns incoming frames into typed SignalEvent values published on a shared
 * flow. connect starts doConnect, whose listener sends an auth frame on open, starts a periodic
 * ping and emits Connected. When the current socket closes or fails, onDisconnected clears state,
 * emits Disconnected and schedules a reconnect with doubling backoff. The socket, the reconnect
 * flag and the reconnect job are changed under the instance lock, and disconnect turns
 * reconnection off. When no socket exists, the send helpers send nothing.
 */
package io.sybera.qwing.data.remote

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.sybera.qwing.di.serverUrl
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

@Singleton
class SignalingSocket @Inject constructor(
    private val okHttpClient: OkHttpClient,
    private val authInterceptor: AuthInterceptor,
    private val gson: Gson
) {
    companion object {
        private const val TAG = "SignalingSocket"
        private const val SIGNALING_URL = "wss://signal.example/api/v1/p2p/signal"
        /**
         * A ping is sent every 25 seconds after the socket opens; the first one goes out 25
         * seconds after open.
         */
        private const val HEARTBEAT_INTERVAL_MS = 25_000L
        private const val INITIAL_BACKOFF_MS = 1_000L
        /**
         * Reconnect delays run 1000, 2000, 4000, 8000, 16000, then 30000 (32000 capped) and stay
         * there until a successful open resets them to INITIAL_BACKOFF_MS.
         */
        private const val MAX_BACKOFF_MS = 30_000L
    }

    /**
     * Volatile because OkHttp listener threads and IO coroutines read and write these outside the
     * lock.
     */
    @Volatile
    private var webSocket: WebSocket? = null
    @Volatile
    private var isConnected = false
    /**
     * Read when each auth frame is built, so a value set by connect or updatePresence carries over
     * to every later reconnection.
     */
    private var hidePresence = false
    /**
     * Cleared only by disconnect; both the token retry and scheduleReconnect check it before
     * connecting again.
     */
    private var shouldReconnect = true
    private var currentBackoffMs = INITIAL_BACKOFF_MS
    private var heartbeatJob: Job? = null
    private var reconnectJob: Job? = null
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the heartbeat or reconnect
     * coroutines that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * With replay 0, collectors see only events emitted after they subscribe. The 64-slot buffer
     * lets tryEmit return at once; when the buffer is full, tryEmit returns false and the event is
     * lost.
     */
    private val _events = MutableSharedFlow<SignalEvent>(replay = 0, extraBufferCapacity = 64)
    val events: SharedFlow<SignalEvent> = _events.asSharedFlow()

    sealed class SignalEvent {
        data class Offer(val from: String, val sdp: String) : SignalEvent()
        data class Answer(val from: String, val sdp: String) : SignalEvent()
        data class IceCandidate(val from: String, val candidate: String) : SignalEvent()
        // The three optional fields are null when the incoming frame omits them or sends JSON
        // null.
        data class CallOffer(
            val callerId: String,
            val sdp: String,
            val kemCt: String? = null,
            val encMediaKey: String? = null,
            val signature: String? = null
        ) : SignalEvent()
        data class CallAnswer(val from: String, val sdp: String) : SignalEvent()
        data class CallDecline(val from: String) : SignalEvent()
        data class CallEnd(val from: String) : SignalEvent()
        data class CallOfferAvailable(val callerId: String) : SignalEvent()
        data class PeerOnline(val peerId: String, val online: Boolean) : SignalEvent()
        data class NewMessage(val senderId: String?) : SignalEvent()
        data class Typing(val from: String, val isTyping: Boolean) : SignalEvent()
        data class ScreenshotProtect(val from: String, val enabled: Boolean) : SignalEvent()
        object Connected : SignalEvent()
        object Disconnected : SignalEvent()
    }

    /**
     * Does nothing if a socket already exists, even one still in its handshake, so repeated calls
     * never open a second connection.
     */
    fun connect(hidePresence: Boolean = false) {
        synchronized(this) {
            if (webSocket != null) return
            this.hidePresence = hidePresence
            this.shouldReconnect = true
            doConnect()
        }
    }

    /**
     * webSocket is nulled here, so the later onClosed identity check fails: no Disconnected event
     * is emitted and no reconnect is scheduled. Code 1000 is the normal-closure status.
     */
    fun disconnect() {
        synchronized(this) {
            shouldReconnect = false
            reconnectJob?.cancel()
            heartbeatJob?.cancel()
            webSocket?.close(1000, "Client disconnect")
            webSocket = null
            isConnected = false
        }
    }

    fun send(message: JsonObject) {
        val json = gson.toJson(message)
        webSocket?.send(json)
    }

    fun sendTyping(to: String, isTyping: Boolean) {
        send(JsonObject().apply {
            addProperty("type", "typing")
            addProperty("to", to)
            addProperty("isTyping", isTyping)
        })
    }

    fun sendScreenshotProtect(to: String, enabled: Boolean) {
        send(JsonObject().apply {
            addProperty("type", "screenshot_protect")
            addProperty("to", to)
            addProperty("enabled", enabled)
        })
    }

    fun sendIceCandidate(to: String, candidate: String) {
        send(JsonObject().apply {
            addProperty("type", "ice_candidate")
            addProperty("to", to)
            addProperty("candidate", candidate)
        })
    }

    fun sendCallOffer(to: String, sdp: String) {
        send(JsonObject().apply {
            addProperty("type", "call_offer")
            addProperty("to", to)
            addProperty("sdp", sdp)
        })
    }

    /**
     * Uses the plain "offer" type, which handleMessage maps to Offer on receipt; sendCallOffer
     * uses "call_offer" instead.
     */
    fun sendRenegotiationOffer(to: String, sdp: String) {
        send(JsonObject().apply {
            addProperty("type", "offer")
            addProperty("to", to)
            addProperty("sdp", sdp)
        })
    }

    fun sendCallAnswer(to: String, sdp: String) {
        send(JsonObject().apply {
            addProperty("type", "call_answer")
            addProperty("to", to)
            addProperty("sdp", sdp)
        })
    }

    fun sendAnswer(to: String, sdp: String) {
        send(JsonObject().apply {
            addProperty("type", "answer")
            addProperty("to", to)
            addProperty("sdp", sdp)
        })
    }

    /**
     * Stores the flag for future auth frames and also tells the open socket right away, if one
     * exists.
     */
    fun updatePresence(hide: Boolean) {
        hidePresence = hide
        send(JsonObject().apply {
            addProperty("type", "update_presence")
            addProperty("hidePresence", hide)
        })
    }

    /**
     * True only from onOpen until disconnect or onDisconnected clears it.
     */
    fun isConnected(): Boolean = isConnected

    /**
     * Called with the instance lock held, from connect and from both reconnect paths. Without a
     * token, it schedules a fixed 5-second retry that does not touch the backoff. The retry is
     * skipped if a reconnect job is still active.
     */
    private fun doConnect() {
        val token = authInterceptor.accessToken?.takeIf { it.isNotEmpty() }
        if (token == null) {
            Log.w(TAG, "No access token, retrying signaling connect in 5s")
            if (shouldReconnect && (reconnectJob == null || !reconnectJob!!.isActive)) {
                reconnectJob = scope.launch {
                    delay(5_000)
                    synchronized(this@SignalingSocket) {
                        if (webSocket == null && shouldReconnect) {
                            reconnectJob = null
                            doConnect()
                        }
                    }
                }
            }
            return
        }

        // The token goes both in this header and again in the auth frame sent after the socket
        // opens.
        val request = Request.Builder()
            .url(serverUrl(SIGNALING_URL))
            .header("Authorization", "Bearer $token")
            .build()

        // Assigned before the handshake finishes, so connect calls made while the socket is
        // opening return early.
        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "WebSocket connected")
                isConnected = true
                currentBackoffMs = INITIAL_BACKOFF_MS

                // The auth frame is the first message on each new socket and carries the current
                // hidePresence value.
                webSocket.send(gson.toJson(JsonObject().apply {
                    addProperty("type", "auth")
                    addProperty("token", token)
                    addProperty("hidePresence", hidePresence)
                }))

                // Started after isConnected is set true, because the heartbeat loop exits as soon
                // as that flag is false.
                startHeartbeat(webSocket)
                _events.tryEmit(SignalEvent.Connected)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closing: $code $reason")
                // Replies with a close frame so the closing handshake can complete and onClosed
                // follows.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closed: $code $reason")
                // The identity check ignores callbacks from a socket that disconnect has cleared
                // or a newer one has replaced. Without it, a stale socket could null out the live
                // one or trigger an extra reconnect.
                if (synchronized(this@SignalingSocket) { this@SignalingSocket.webSocket === webSocket }) {
                    onDisconnected()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket failure: ${t.message}")
                if (synchronized(this@SignalingSocket) { this@SignalingSocket.webSocket === webSocket }) {
                    onDisconnected()
                }
            }
        })
    }

    /**
     * Parses one text frame and emits the matching event. A missing required field makes json.get
     * return null and throws; the catch below then logs it and drops the frame. Missing optional
     * booleans default to true for online and isTyping, and to false for enabled.
     */
    internal fun handleMessage(text: String) {
        try {
            val json = gson.fromJson(text, JsonObject::class.java)
            val type = json.get("type")?.asString ?: return

            val event = when (type) {
                "offer" -> SignalEvent.Offer(json.get("from").asString, json.get("sdp").asString)
                "answer" -> SignalEvent.Answer(json.get("from").asString, json.get("sdp").asString)
                "ice_candidate" -> SignalEvent.IceCandidate(json.get("from").asString, json.get("candidate").asString)
                "call_offer" -> SignalEvent.CallOffer(
                    callerId = json.get("from").asString,
                    sdp = json.get("sdp").asString,
                    kemCt = json.get("kemCt")?.takeIf { !it.isJsonNull }?.asString,
                    encMediaKey = json.get("encMediaKey")?.takeIf { !it.isJsonNull }?.asString,
                    signature = json.get("sig")?.takeIf { !it.isJsonNull }?.asString
                )
                "call_answer" -> SignalEvent.CallAnswer(json.get("from").asString, json.get("sdp").asString)
                "call_decline" -> SignalEvent.CallDecline(json.get("from").asString)
                "call_end" -> SignalEvent.CallEnd(json.get("from").asString)
                "call_offer_available" -> SignalEvent.CallOfferAvailable(json.get("callerId").asString)
                "peer-online" -> SignalEvent.PeerOnline(
                    peerId = json.get("peerId").asString,
                    online = json.get("online")?.asBoolean ?: true
                )
                "new_message" -> SignalEvent.NewMessage(senderId = json.get("senderId")?.asString)
                "typing" -> SignalEvent.Typing(
                    from = json.get("from").asString,
                    isTyping = json.get("isTyping")?.asBoolean ?: true
                )
                "screenshot_protect" -> SignalEvent.ScreenshotProtect(
                    from = json.get("from").asString,
                    enabled = json.get("enabled")?.asBoolean ?: false
                )
                else -> {
                    Log.d(TAG, "Unknown signal type: $type")
                    null
                }
            }
            // tryEmit never suspends, so the OkHttp callback thread is not blocked by slow
            // collectors.
            event?.let { _events.tryEmit(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse signaling message: ${e.message}")
        }
    }

    // Keep-alive ping while the socket stays connected
    private fun startHeartbeat(ws: WebSocket) {
        // Cancelling any earlier loop leaves only one heartbeat running, even after several opens.
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            // The loop pings the socket it was started with, not whatever webSocket holds later.
            while (isActive && isConnected) {
                delay(HEARTBEAT_INTERVAL_MS)
                ws.send(gson.toJson(JsonObject().apply { addProperty("type", "ping") }))
            }
        }
    }

    /**
     * State is cleared under the lock, but the event and the reconnect scheduling happen after the
     * lock is released.
     */
    private fun onDisconnected() {
        synchronized(this) {
            isConnected = false
            heartbeatJob?.cancel()
            webSocket = null
        }
        _events.tryEmit(SignalEvent.Disconnected)
        scheduleReconnect()
    }

    /**
     * Cancels any pending reconnect so only one is ever waiting. After waiting the current delay,
     * it doubles the delay before reconnecting, so the log shows the next delay rather than the
     * one just waited. Example: the first failure waits 1000 ms and logs 2000 ms.
     */
    private fun scheduleReconnect() {
        if (!shouldReconnect) return

        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(currentBackoffMs)
            currentBackoffMs = (currentBackoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
            Log.d(TAG, "Reconnecting (backoff: ${currentBackoffMs}ms)...")
            synchronized(this@SignalingSocket) {
                // The recheck under the lock skips the reconnect if connect already made a socket
                // or disconnect ran during the delay.
                if (webSocket == null && shouldReconnect) {
                    reconnectJob = null
                    doConnect()
                }
            }
        }
    }
}
