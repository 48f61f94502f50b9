/*
 * Publishes the repository's SAS words from a boolean flow: true with an active call fetches that
 * contact's words from WebRTC, and anything else clears them to null.
 */
package io.sybera.qwing.data.repository

import io.sybera.qwing.domain.model.CallInfo
import io.sybera.qwing.domain.model.CallPhase
import kotlinx.coroutines.flow.FlowCollector

internal class CallRepositorySasCollector(
    private val repository: CallRepository
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        val current = repository._callState.value?.takeIf { it.phase == CallPhase.ACTIVE }
        repository._sasWords.value = if (value && current != null) {
            repository.webrtc.getSasVerificationWords(current.contactId)
        } else {
            null
        }
    }
}
