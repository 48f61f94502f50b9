package io.sybera.qwing.data.repository

import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.domain.model.Message

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 訊息 entity flow 的 map：collect 時以 [MessengerRepositoryMessagesCollector] 包住下游 collector，
 * 讓每筆 entity list 轉成 domain [Message] list。
 */
internal class MessengerRepositoryMessagesFlow(
    private val upstream: Flow<List<MessageEntity>>,
    private val repository: MessengerRepository,
) : Flow<List<Message>> {
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        // Every collect starts a new upstream collection with a new wrapper. Nothing is shared or
        // cached between collectors.
        upstream.collect(MessengerRepositoryMessagesCollector(collector, repository))
    }
}
