/*
 * Creates a WebRTC offer for the contact and, from its callback, sends it as call_offer and starts
 * the ringing timeout. A null offer ends the call with an error. The media key array passed in is
 * zeroed on both paths.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import com.google.gson.JsonObject
import io.sybera.qwing.domain.model.EndReason

internal fun sendCallOffer(
    repository: CallRepository,
    contactId: String,
    pqKemCt: String?,
    pqMediaKey: ByteArray,
    pqEncMediaKey: String?
) {
    repository.webrtc.createOffer(contactId) { offer ->
        if (offer != null) {
            repository.signaling.send(JsonObject().apply {
                addProperty("type", "call_offer")
                addProperty("to", contactId)
                addProperty("sdp", offer.description)
                // The kemCt, encMediaKey and sig fields are added only when both the KEM
                // ciphertext and the encrypted key are present. If either is null, the offer
                // carries the SDP alone.
                if (pqKemCt != null && pqEncMediaKey != null) {
                    addProperty("kemCt", pqKemCt)
                    addProperty("encMediaKey", pqEncMediaKey)
                    // Sign the offer; the signature is omitted when signing yields nothing.
                    repository.signOffer(offer.description, pqKemCt, pqEncMediaKey)?.let {
                        addProperty("sig", it)
                    }
                }
            })
            Log.d("CallRepository", "Call offer sent (PQ=${pqKemCt != null})")
            // Frame encryption is enabled only once the offer has been sent;
            // the key is zeroed afterwards in every case.
            if (pqKemCt != null) {
                repository.webrtc.enableFrameEncryption(contactId, pqMediaKey)
                Log.d("CallRepository", "PQ frame encryption enabled (caller)")
            }
            pqMediaKey.fill(0)
            // This runs after the offer has been sent, and the ringing timeout starts last.
            repository.applyPendingCandidates(contactId)
            repository.startRingingTimeout()
        } else {
            pqMediaKey.fill(0)
            repository.endCall(EndReason.ERROR)
        }
    }
}
