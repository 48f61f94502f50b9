/*
 * Reacts to the result of createAnswer. A successful answer has its Opus settings rewritten by the
 * manager and is then applied as the local description, with AnswerLocalSetObserver carrying the
 * chain on.
 */
package io.sybera.qwing.p2p

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class AnswerCreateObserver(
    private val manager: WebRTCManager,
    private val pc: PeerConnection,
    private val contactId: String,
    private val callback: (SessionDescription?) -> Unit
) : SdpObserverAdapter() {

    override fun onCreateSuccess(sdp: SessionDescription) {
        manager.logAudioSdp("ANSWER-raw", sdp.description)
        // Only the description text is rewritten and the SDP type is kept. The tuned copy is the
        // one set locally and later passed on, so both match.
        val tunedSdp = SessionDescription(sdp.type, manager.tuneOpusSdp(sdp.description))
        manager.logAudioSdp("ANSWER-tuned", tunedSdp.description)
        pc.setLocalDescription(AnswerLocalSetObserver(contactId, manager, pc, callback, tunedSdp), tunedSdp)
    }

    /**
     * A failed createAnswer ends the chain here. No local description is set and the callback gets
     * null.
     */
    override fun onCreateFailure(error: String) {
        Log.e("WebRTCManager", "Answer creation failed for ${contactId.take(8)}: $error")
        callback(null)
    }
}
