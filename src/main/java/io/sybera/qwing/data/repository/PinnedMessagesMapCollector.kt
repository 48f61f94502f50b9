/*
 * Converts each list of message rows emitted by the pinned-messages source into domain messages
 * and passes that list to the downstream collector.
 */
package io.sybera.qwing.data.repository

import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.domain.model.Message

import kotlinx.coroutines.flow.FlowCollector

// MessengerRepository.observePinnedMessages' map { entities -> ... }.
internal class PinnedMessagesMapCollector(
    private val collector: FlowCollector<List<Message>>,
    private val repository: MessengerRepository
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        collector.emit(value.map { repository.toDomain(it) })
    }
}
