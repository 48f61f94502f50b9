/*
 * Answers a received offer: the offer SDP becomes the remote description, and WebRTC's callback
 * either sends call_answer or ends the call with an error. The connecting timeout starts only
 * after the answer has been sent.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import com.google.gson.JsonObject
import io.sybera.qwing.domain.model.CallInfo
import io.sybera.qwing.domain.model.EndReason
import org.webrtc.SessionDescription

internal fun sendCallAnswer(
    repository: CallRepository,
    offerSdp: String,
    current: CallInfo,
    pqMediaKey: ByteArray?
) {
    val remoteDesc = SessionDescription(SessionDescription.Type.OFFER, offerSdp)
    repository.webrtc.createAnswer(current.contactId, remoteDesc) { answer ->
        if (answer != null) {
            // With a media key, the SAS words and frame encryption are set up before the answer
            // goes out.
            if (pqMediaKey != null) {
                repository.webrtc.setMediaKeyForSas(current.contactId, pqMediaKey)
                repository.webrtc.enableFrameEncryption(current.contactId, pqMediaKey)
                // The caller's array is overwritten with zeros here and on the failure path, so it
                // can't be reused after this call.
                pqMediaKey.fill(0)
                Log.d("CallRepository", "PQ frame encryption enabled (receiver)")
            }
            repository.signaling.send(JsonObject().apply {
                addProperty("type", "call_answer")
                addProperty("to", current.contactId)
                addProperty("sdp", answer.description)
            })
            Log.d("CallRepository", "Call answer sent")
            repository.applyPendingCandidates(current.contactId)
            repository.startConnectingTimeout()
        } else {
            if (pqMediaKey != null) pqMediaKey.fill(0)
            repository.endCall(EndReason.ERROR)
        }
    }
}
