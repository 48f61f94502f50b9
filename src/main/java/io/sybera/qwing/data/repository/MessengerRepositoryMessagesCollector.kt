package io.sybera.qwing.data.repository

import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.domain.model.Message

import kotlinx.coroutines.flow.FlowCollector

/**
 * 把上游每次送出的 entity list 投影為 domain [Message] list，再交給下游 collector。
 */
internal class MessengerRepositoryMessagesCollector(
    private val collector: FlowCollector<List<Message>>,
    private val repository: MessengerRepository,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        // Order and size are kept, so an empty entity list emits an empty Message list.
        collector.emit(value.map(repository::toDomain))
    }
}
