/*
 * Scans text messages for URLs with the shared link pattern and emits one entry per match. Each
 * entry carries the source message's id, time, text and sender flag.
 */
package io.sybera.qwing.ui.screens.chats

import io.sybera.qwing.domain.model.MessageType
import io.sybera.qwing.util.LinkPreviewExtractor
import kotlinx.coroutines.flow.FlowCollector

// Extracts URLs from text messages, stripping trailing punctuation, and emits them newest first.
internal class SharedLinksCollector<T>(
  private val collector: FlowCollector<List<ChatViewModel.SharedLink>>
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val links = mutableListOf<ChatViewModel.SharedLink>()
    (value as List<MessageUi>).forEach { msg ->
      if (msg.messageType == MessageType.TEXT && msg.content.isNotBlank()) {
        val matcher = LinkPreviewExtractor.URL_PATTERN.matcher(msg.content)
        while (matcher.find()) {
          // trimEnd keeps removing characters while the last one is in the set, so a match ending
          // in ")." loses both characters.
          val url = matcher.group().trimEnd('.', ',', ')', ']', '}', '!', '?', ';', ':')
          links.add(
            ChatViewModel.SharedLink(
              url = url,
              messageId = msg.id,
              timestampMillis = msg.timestampMillis,
              sourceText = msg.content,
              isMe = msg.isMe,
            )
          )
        }
      }
    }
    // Links are gathered oldest message first, so the reversed view lists the newest message's
    // links first and also reverses the order within each message. An empty input gives an empty
    // list.
    collector.emit(links.asReversed())
  }
}
