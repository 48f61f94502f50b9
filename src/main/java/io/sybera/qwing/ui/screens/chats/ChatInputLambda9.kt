package io.sybera.qwing.ui.screens.chats

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Re-runs [ChatInput] with the captured arguments when its scope recomposes. */
internal class ChatInputLambda9(
    private val text: String,
    private val onTextChange: (String) -> Unit,
    private val onSend: () -> Unit,
    private val modifier: Modifier,
    private val replyTo: MessageUi?,
    private val onCancelReply: () -> Unit,
    private val editing: MessageUi?,
    private val onCancelEdit: () -> Unit,
    private val maxLines: Int?,
    private val onAttach: (io.sybera.qwing.ui.screens.chats.AttachLauncher) -> Unit,
    private val enabled: Boolean,
    private val onVoice: () -> Unit,
    private val onCamera: () -> Unit,
    private val onGallery: () -> Unit,
    private val onLocation: () -> Unit,
    private val onPoll: () -> Unit,
    private val onViewOnce: () -> Unit,
    private val viewOnceArmed: Boolean,
    private val color: Long,
    private val onEmojiClick: (() -> Unit)?,
    private val onSticker: (() -> Unit)?,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int
) {
    /**
     * Invoking this redraws the input from the values captured at construction, not from current
     * state; new text or new reply or edit targets need a new instance.
     */
    @Composable
    operator fun invoke() {
        // Arguments are passed by name, so their order here need not match ChatInput's; a null
        // onEmojiClick, onSticker, replyTo, editing or maxLines reaches ChatInput as null.
        ChatInput(
            text = this.text,
            onTextChange = this.onTextChange,
            onSend = this.onSend,
            modifier = this.modifier,
            replyTo = this.replyTo,
            onCancelReply = this.onCancelReply,
            editing = this.editing,
            onCancelEdit = this.onCancelEdit,
            maxLines = this.maxLines,
            onAttach = this.onAttach,
            enabled = this.enabled,
            onVoice = this.onVoice,
            onCamera = this.onCamera,
            onGallery = this.onGallery,
            onLocation = this.onLocation,
            onPoll = this.onPoll,
            onViewOnce = this.onViewOnce,
            viewOnceArmed = this.viewOnceArmed,
            color = this.color.toLong(),
            onEmojiClick = this.onEmojiClick,
            onSticker = this.onSticker
        )
    }
}
