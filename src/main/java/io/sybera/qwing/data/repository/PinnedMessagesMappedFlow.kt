/*
 * A cold flow of pinned domain messages: every collect call subscribes to the entity source again
 * and wraps the caller's collector in a PinnedMessagesMapCollector.
 */
package io.sybera.qwing.data.repository

import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.domain.model.Message

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Mapped pinned-messages flow of MessengerRepository.observePinnedMessages.
internal class PinnedMessagesMappedFlow(
    private val source: Flow<List<MessageEntity>>,
    private val repository: MessengerRepository
) : Flow<List<Message>> {
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        // Suspends for as long as the source flow runs, and source or mapping errors propagate to
        // the caller.
        source.collect(PinnedMessagesMapCollector(collector, repository))
    }
}
