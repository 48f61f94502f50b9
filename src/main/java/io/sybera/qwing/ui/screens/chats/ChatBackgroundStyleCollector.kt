/*
 * Maps each upstream value to a chat background style through the view model and passes the
 * resolved style on to the wrapped downstream collector.
 */
package io.sybera.qwing.ui.screens.chats

import io.sybera.qwing.ui.components.QwingChatBackgroundStyle
import kotlinx.coroutines.flow.FlowCollector

internal class ChatBackgroundStyleCollector<T>(
  private val collector: FlowCollector<QwingChatBackgroundStyle>,
  private val viewModel: ChatViewModel
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val style = viewModel.resolveChatBackgroundStyle(value as String)
    collector.emit(style)
  }
}
