package io.sybera.qwing.ui.screens.chats

import io.sybera.qwing.domain.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow combinator that maps the repository's Flow<List<Message>>
 * to Flow<List<MessageUi>> for display. Each upstream list is mapped
 * and emitted downstream.
 *
 * Time is pre-formatted via SimpleDateFormat.
 */

class MessageMapFlow(private val flow: Flow<List<Message>>) : Flow<List<MessageUi>> {
    /**
     * Each collect call collects the upstream flow again, so every collector gets its own mapping
     * pass over each list.
     */
    override suspend fun collect(collector: FlowCollector<List<MessageUi>>) {
        flow.collect(MessageMapCollector(collector))
    }
}
