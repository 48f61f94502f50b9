/*
 * Narrows each emitted message list to attachments that are neither images nor videos, so it
 * complements the photos filter.
 */
package io.sybera.qwing.ui.screens.chats

import io.sybera.qwing.domain.model.MessageType
import kotlinx.coroutines.flow.FlowCollector

// Keeps non-media file attachments (newest first), excluding voice messages.
internal class SharedFilesCollector<T>(
  private val collector: FlowCollector<List<MessageUi>>
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val listValue = value as List<MessageUi>
    // asReversed gives a reversed view without copying, and filter then builds a new list, so the
    // upstream list is not changed.
    val newList = listValue.asReversed().filter {
      // A message with no MIME type, such as plain text, is dropped.
      it.fileMime != null && !it.fileMime!!.startsWith("image/") && !it.fileMime!!.startsWith("video/") && it.messageType != MessageType.VOICE
    }
    collector.emit(newList)
  }
}
