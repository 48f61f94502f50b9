/*
 * Records the message passed to it in the shared view-once reveal state.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class ViewOnceRevealAction(
    val viewOnceReveal: MutableState<MessageUi?>
) : (MessageUi) -> Unit {
    override fun invoke(vo: MessageUi) {
        viewOnceReveal.value = vo
    }
}
