/*
 * First step of answering an offer. Once the offer is set as the remote description, it builds the
 * answer constraints, applies the H264 preference for video calls and calls createAnswer, whose
 * observer continues the chain.
 */
package io.sybera.qwing.p2p

import android.util.Log
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

class AnswerSetRemoteObserver(
    private val manager: WebRTCManager,
    private val offer: SessionDescription,
    private val pc: PeerConnection,
    private val contactId: String,
    private val callback: (SessionDescription?) -> Unit
) : SdpObserverAdapter() {

    override fun onSetSuccess() {
        manager.logAudioSdp("OFFER-from-iPhone", offer.description)

        // Audio is always requested. Video is requested only when the manager reports a video
        // call, so an audio call answers with OfferToReceiveVideo set to false.
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (manager.isVideoCall) "true" else "false"))
        }

        if (manager.isVideoCall) {
            // Runs before createAnswer, so any codec ordering it sets on pc is already in place
            // when the answer is generated.
            manager.preferH264Codec(pc)
        }

        pc.createAnswer(AnswerCreateObserver(manager, pc, contactId, callback), constraints)
    }

    override fun onSetFailure(error: String) {
        Log.e("WebRTCManager", "setRemoteDescription failed for ${contactId.take(8)}: $error")
        callback(null)
    }
}
