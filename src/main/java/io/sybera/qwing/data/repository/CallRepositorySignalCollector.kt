/*
 * Routes each signaling event to the matching CallRepository handler. Call offers are handled only
 * after their signature checks out, while answers, declines, call ends and ICE candidates go
 * straight through. Plain offers and answers are acted on only when their SDP carries audio or
 * video. A notice that offers are waiting makes the repository fetch them and hand each to the
 * signaling socket's message handler. Event types not listed are ignored.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import com.google.gson.JsonObject
import io.sybera.qwing.data.remote.SignalingSocket
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class CallRepositorySignalCollector(
    private val repository: CallRepository
) : FlowCollector<SignalingSocket.SignalEvent> {

    override suspend fun emit(value: SignalingSocket.SignalEvent) {
        when (value) {
            is SignalingSocket.SignalEvent.CallOffer -> {
                // Launched in the repository scope, so emit returns without waiting for signature
                // verification or offer handling.
                repository.scope.launch {
                    if (repository.verifyOfferSignature(value)) {
                        repository.handleIncomingOffer(value.callerId, value.sdp, value.kemCt, value.encMediaKey)
                    } else {
                        Log.w(
                            "CallRepository",
                            "call_offer signature INVALID from ${value.callerId.take(8)} — dropping"
                        )
                        // An offer whose signature fails is answered with a call_decline to the
                        // claimed caller, giving reason busy.
                        repository.signaling.send(JsonObject().apply {
                            addProperty("type", "call_decline")
                            addProperty("to", value.callerId)
                            addProperty("reason", "busy")
                        })
                    }
                }
            }
            is SignalingSocket.SignalEvent.CallAnswer -> {
                repository.handleCallAnswer(value.from, value.sdp)
            }
            is SignalingSocket.SignalEvent.CallDecline -> {
                repository.handleCallDecline(value.from)
            }
            is SignalingSocket.SignalEvent.CallEnd -> {
                repository.handleCallEnd(value.from)
            }
            is SignalingSocket.SignalEvent.IceCandidate -> {
                repository.handleRemoteIceCandidate(value.from, value.candidate)
            }
            is SignalingSocket.SignalEvent.Offer -> {
                // SDP with neither an m=audio nor an m=video line is ignored here.
                if (value.sdp.contains("m=audio") || value.sdp.contains("m=video")) {
                    repository.handleRenegotiationOffer(value.from, value.sdp)
                }
            }
            is SignalingSocket.SignalEvent.Answer -> {
                // A plain answer that carries media goes through the same path as call_answer.
                if (value.sdp.contains("m=audio") || value.sdp.contains("m=video")) {
                    repository.handleCallAnswer(value.from, value.sdp)
                }
            }
            is SignalingSocket.SignalEvent.CallOfferAvailable -> repository.scope.launch {
                // Offers the server held while this side was offline go the way of a live call_offer.
                runCatching { repository.api.getCallOffers().offers }.getOrNull()
                    ?.forEach { repository.signaling.handleMessage(it.offer) }
            }
            else -> {}
        }
    }
}
