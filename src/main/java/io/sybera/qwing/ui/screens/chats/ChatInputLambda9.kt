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
    private val onAttach: () -> Unit,
    private val onVoice: () -> Unit,
    private val onCamera: () -> Unit,
    private val onGallery: () -> Unit,
    private val onViewOnce: () -> Unit,
    private val viewOnceArmed: Boolean,
) {
    /**
     * Invoking this redraws the input from the values captured at construction, not from current
     * state; new text or new reply or edit targets need a new instance.
     */
    @Composable
    operator fun invoke() {
        // Arguments are passed by name, so their order here need not match ChatInput's; a null
        // replyTo or editing reaches ChatInput as null.
        ChatInput(
            text = this.text,
            onTextChange = this.onTextChange,
            onSend = this.onSend,
            modifier = this.modifier,
            replyingTo = this.replyTo,
            onCancelReply = this.onCancelReply,
            editingMessage = this.editing,
            onCancelEdit = this.onCancelEdit,
            onAttachFile = this.onAttach,
            onVoiceRecord = this.onVoice,
            onAttachCamera = this.onCamera,
            onAttachGallery = this.onGallery,
            onViewOnce = this.onViewOnce,
            viewOnceArmed = this.viewOnceArmed,
        )
    }
}
