/*
 * Click handler that records its message as the selected one in shared state.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class SelectMessageAction(
    val message: MessageUi,
    val selectedMessage: MutableState<MessageUi?>
) : () -> Unit {
    override fun invoke() {
        selectedMessage.value = message
    }
}
