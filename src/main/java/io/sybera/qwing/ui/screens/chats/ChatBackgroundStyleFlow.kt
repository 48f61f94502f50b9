/*
 * Turns a flow of optional strings into a flow of background styles. Each collect call subscribes
 * to the upstream once and resolves every value through the view model.
 */
package io.sybera.qwing.ui.screens.chats

import io.sybera.qwing.ui.components.QwingChatBackgroundStyle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatBackgroundStyleFlow(
  private val upstream: Flow<String?>,
  private val viewModel: ChatViewModel
) : Flow<QwingChatBackgroundStyle> {
  override suspend fun collect(collector: FlowCollector<QwingChatBackgroundStyle>) {
    upstream.collect(ChatBackgroundStyleCollector(collector, this@ChatBackgroundStyleFlow.viewModel))
  }
}
