/*
 * Draws one row of the chat message list: an optional day label, an optional unread divider, then
 * the message bubble inside a box that animates appearing, moving and leaving and reacts to long
 * presses. Shared screen state arrives as State and MutableState holders, so reading .value during
 * composition picks up current values, and the same holders are handed to the action objects built
 * for the bubble. The neighbouring message is looked up by index to decide whether this bubble
 * ends a run from one sender.
 */
package io.sybera.qwing.ui.screens.chats

import android.content.Context
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.domain.model.MessageType
import io.sybera.qwing.ui.theme.QwingColors
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything a row needs; items is indexed by the row index, while messages is read to find
 * the neighbouring message.
 */
internal class ChatItemContent(
    private val items: List<MessageUi>,
    private val haptics: HapticFeedback,
    private val messages: State<List<MessageUi>>,
    private val isSearching: State<Boolean>,
    private val firstUnreadId: MutableState<String?>,
    private val selectedMessage: MutableState<MessageUi?>,
    private val viewModel: ChatViewModel,
    private val context: Context,
    private val scrollScope: CoroutineScope,
    private val listState: LazyListState,
    private val highlightedMessageId: MutableState<String?>,
    private val contactName: State<String>,
    private val fullscreenImageUri: MutableState<String?>,
    private val viewOnceReveal: MutableState<MessageUi?>,
) {

    @Composable
    fun LazyItemScope.invoke(i: Int) {
        val ui = items[i]

        // Both checks are needed: a row flagged for a separator but without a label draws none.
        if (ui.showTimeSeparator && ui.dateSeparator != null) {
            DateSeparator(label = ui.dateSeparator)
        }

        // The element at i + 1 is treated as the older neighbour; past the end of the list it is
        // null.
        val nextOlder = messages.value.getOrNull(i + 1)
        // Example: an incoming message whose neighbour at i + 1 comes from the same sender is not
        // last in its group; a neighbour that is mine, a call event, from another sender or absent
        // makes it last.
        val isLastInGroup = nextOlder == null || nextOlder.isMe ||
            nextOlder.messageType == MessageType.CALL_EVENT ||
            nextOlder.senderId != ui.senderId
        // Only incoming, non-call messages that end their group get the avatar and sender line.
        val showIncomingAvatar = !ui.isMe &&
            ui.messageType != MessageType.CALL_EVENT &&
            isLastInGroup

        // The divider is suppressed during search and drawn only above the message whose id equals
        // firstUnreadId.
        if (!isSearching.value && ui.id == firstUnreadId.value) {
            UnreadDivider()
        }

        Box(
            modifier = Modifier
                .animateItem(fadeInSpec = tween(250), fadeOutSpec = tween(150), placementSpec = spring(stiffness = Spring.StiffnessMediumLow, visibilityThreshold = IntOffset.VisibilityThreshold))
                .combinedClickable(
                    onClick = ChatScreenEmptyAction,
                    onLongClick = remember(haptics, ui) {
                        // Keyed on haptics and ui so the long-press handler is rebuilt when this
                        // row shows a different message, instead of selecting a stale one.
                        ChatScreenMessageLongPress(haptics, ui, selectedMessage)
                    }
                )
                .padding(vertical = 1.dp),
            contentAlignment = Alignment.TopStart
        ) {
            MessageBubble(
                message = ui,
                onImageClick = remember {
                    // Remembered without keys, so one instance lives for this item's time in
                    // composition.
                    FullscreenImageAction(fullscreenImageUri)
                },
                onFileClick = remember(messages, viewModel, context) {
                    OpenFileAction(viewModel, messages, context, this)
                },
                onVoicePlay = remember(viewModel) { DownloadAndDecryptAction(viewModel) },
                onReplyClick = remember(messages, scrollScope, listState, context) {
                    ScrollToMessageAction(scrollScope, context, messages, listState, highlightedMessageId)
                },
                onRetryClick = remember(viewModel) { RetryAction(viewModel) },
                onLongPress = remember(ui) {
                    SelectMessageAction(ui, selectedMessage)
                },
                onViewOnceOpen = remember { ViewOnceRevealAction(viewOnceReveal) },
                highlighted = highlightedMessageId.value == ui.id,
                senderName = ui.senderName,
                showSender = showIncomingAvatar,
                senderInitials = ui.senderName ?: contactName.value,
                senderAvatarEmoji = ui.senderAvatarEmoji,
                senderColorHex = ui.senderAvatarColor,
                senderAvatarUrl = ui.senderAvatarUrl,
            )
        }
    }
}

/** A centred day label ("Today", "Yesterday" or a date) above the first message of that day. */
@Composable
private fun DateSeparator(label: String) {
    Text(
        text = label,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        style = TextStyle(color = QwingColors.textMuted, fontSize = 12.sp, textAlign = TextAlign.Center),
    )
}

/** The "Unread messages" line above the first message not yet read. */
@Composable
private fun UnreadDivider() {
    Text(
        text = "Unread messages",
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        style = TextStyle(color = QwingColors.accent, fontSize = 12.sp, textAlign = TextAlign.Center),
    )
}
