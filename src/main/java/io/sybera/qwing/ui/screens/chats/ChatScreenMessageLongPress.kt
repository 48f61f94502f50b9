/*
 * Long-press handler for one message: it plays the long-press haptic, then records that message as
 * the selected one in the shared state it was given.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class ChatScreenMessageLongPress(
    val haptics: HapticFeedback,
    val message: MessageUi,
    val selectedMessage: MutableState<MessageUi?>
) : () -> Unit {
    override fun invoke() {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        selectedMessage.value = message
    }
}
