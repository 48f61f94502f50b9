/*
 * Adapts a message-list flow into shared links by giving each collect call its own link collector.
 */
package io.sybera.qwing.ui.screens.chats

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SharedLinksFlow(
  private val upstream: Flow<List<MessageUi>>
) : Flow<List<ChatViewModel.SharedLink>> {
  override suspend fun collect(collector: FlowCollector<List<ChatViewModel.SharedLink>>) {
    upstream.collect(SharedLinksCollector(collector))
  }
}
