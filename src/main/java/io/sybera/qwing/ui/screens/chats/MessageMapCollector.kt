/*
 * Adapts a downstream collector of MessageUi lists so it can receive domain Message lists. Each
 * emitted list is converted element by element and forwarded once to the wrapped collector.
 * MessageMapFlow builds one of these for each collection of its upstream flow, so the conversion
 * runs per emission.
 */
package io.sybera.qwing.ui.screens.chats

import io.sybera.qwing.domain.model.Message
import kotlinx.coroutines.flow.FlowCollector
import java.util.Date

/** Wraps the outer collector to add the map transform. */

class MessageMapCollector(private val collector: FlowCollector<List<MessageUi>>) : FlowCollector<List<Message>> {
    /**
     * The mapping keeps list size and order one-to-one, and an empty upstream list emits an empty
     * list. The timestamp is read as epoch milliseconds by Date, and the raw value is kept in
     * timestampMillis next to the formatted string. The call suspends until the downstream
     * collector has handled the list.
     */
    override suspend fun emit(value: List<Message>) {
        // No date separator is set here, whatever the source message holds. Time is formatted
        // through the shared ChatViewModel.TIME_FORMAT.
        collector.emit(value.map { msg ->
            MessageUi(
                id          = msg.id,
                content     = msg.content,
                timestamp   = ChatViewModel.TIME_FORMAT.format(Date(msg.timestamp)),
                timestampMillis = msg.timestamp,
                isMe        = msg.isMe,
                status      = msg.status,
                messageType = msg.messageType,
                replyToId   = msg.replyToId,
                replyToText = msg.replyToText,
                replyToSender    = msg.replyToSender,
                forwardedFrom    = msg.forwardedFrom,
                edited           = msg.edited,
                viewOnce         = msg.viewOnce,
                viewOnceOpened   = msg.viewOnceOpened,
                reactions        = msg.reactions,
                isPinned         = msg.isPinned,
                showTimeSeparator = false,
                dateSeparator   = null,
                fileId          = msg.fileId,
                fileName        = msg.fileName,
                fileSize        = msg.fileSize,
                fileMime        = msg.fileMime,
            )
        })
    }
}
