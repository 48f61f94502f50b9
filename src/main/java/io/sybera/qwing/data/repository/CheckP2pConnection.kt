/*
 * Waits 1.5 s, then publishes WebRTC's P2P check for the contact into _isP2P; null or false logs
 * as Relay.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import kotlinx.coroutines.delay

internal suspend fun checkP2pConnection(repository: CallRepository, contactId: String) {
    delay(1500)
    repository.webrtc.isP2P(contactId) { isP2P ->
        repository._isP2P.value = isP2P
        Log.d("CallRepository", "Connection type: ${if (isP2P == true) "P2P" else "Relay"}")
    }
}
