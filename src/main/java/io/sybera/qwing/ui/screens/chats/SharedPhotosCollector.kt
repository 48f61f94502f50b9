/*
 * Reverses each emitted message list and keeps attachments whose MIME type starts with "image/" or
 * "video/", the counterpart of the files filter.
 */
package io.sybera.qwing.ui.screens.chats

import io.sybera.qwing.domain.model.MessageType
import kotlinx.coroutines.flow.FlowCollector

// Keeps image and video attachments (newest first), excluding voice messages.
internal class SharedPhotosCollector<T>(
  private val collector: FlowCollector<List<MessageUi>>
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val listValue = value as List<MessageUi>
    val newList = listValue.asReversed().filter {
      // The type check still excludes a voice message, even one whose MIME type would match.
      it.fileMime != null && (it.fileMime!!.startsWith("image/") || it.fileMime!!.startsWith("video/")) && it.messageType != MessageType.VOICE
    }
    collector.emit(newList)
  }
}
