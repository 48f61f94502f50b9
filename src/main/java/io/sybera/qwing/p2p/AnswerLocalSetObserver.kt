/*
 * Last step of the answer chain: once the tuned answer is the local description, it delivers that
 * answer to the callback, or null if setting it failed.
 */
package io.sybera.qwing.p2p

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class AnswerLocalSetObserver(
    private val contactId: String,
    private val manager: WebRTCManager,
    private val pc: PeerConnection,
    private val callback: (SessionDescription?) -> Unit,
    private val tuned: SessionDescription
) : SdpObserverAdapter() {

    override fun onSetSuccess() {
        Log.d("WebRTCManager", "Answer created for ${contactId.take(8)}")
        // Sender quality is applied only for video calls, and only after setLocalDescription
        // succeeds, so the senders already belong to the negotiated session.
        if (manager.isVideoCall) {
            manager.applyVideoSenderQuality(pc)
        }
        callback(tuned)
    }

    override fun onSetFailure(error: String) {
        Log.e("WebRTCManager", "setLocalDescription failed for answer ${contactId.take(8)}: $error")
        callback(null)
    }
}
