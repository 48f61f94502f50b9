package io.sybera.qwing.data.repository

import android.util.Log
import io.sybera.qwing.domain.model.CallPhase
import io.sybera.qwing.domain.model.EndReason
import kotlinx.coroutines.delay

/** Handle a sustained ICE disconnect: after a 5 s grace period, enter the
 *  reconnecting state, perform up to 3 ICE restarts (7 s apart), and end the
 *  call with reason [EndReason.ERROR] if it is still active afterwards. */
internal suspend fun awaitIceReconnect(repository: CallRepository, contactId: String) {
    // Grace period before the call state is touched.
    delay(5_000)
    // No call, another contact's call, or a call no longer ACTIVE means this drop is stale, so
    // nothing is changed.
    val current = repository._callState.value ?: return
    if (current.contactId != contactId || current.phase != CallPhase.ACTIVE) return

    repository.updateState(current.copy(isReconnecting = true))

    // Worst case: 5 s grace plus 3 × 7 s gives about 26 s before the call is ended.
    repeat(3) { attempt ->
        val stillDropped = repository._callState.value
            ?.let { it.contactId == contactId && it.phase == CallPhase.ACTIVE } == true
        // This return leaves the whole function, so the final endCall is skipped.
        if (!stillDropped) return
        Log.d(
            "CallRepository",
            "ICE restart attempt ${attempt + 1}/3",
        )
        repository.performIceRestart(contactId)
        delay(7_000)
    }

    // All attempts exhausted: give up with an error if the call is still active.
    val afterAttempts = repository._callState.value ?: return
    if (afterAttempts.contactId == contactId && afterAttempts.phase == CallPhase.ACTIVE) {
        Log.d("CallRepository", "ICE did not reconnect after 3 restart attempts, ending call")
        repository.endCall(EndReason.ERROR)
    }
}
