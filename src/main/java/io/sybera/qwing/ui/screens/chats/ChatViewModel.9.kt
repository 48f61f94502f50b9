/*
 * Defines the chat screen's data shapes: shared links, peer avatars, pending key changes and
 * upload results. It also labels day separators by checking a message time against now and then
 * against the same moment one day earlier.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.lifecycle.ViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ChatViewModel : ViewModel() {

    data class SharedLink(
        val url: String,
        val messageId: String,
        val timestampMillis: Long,
        val sourceText: String,
        val isMe: Boolean,
    )

    data class PeerAvatar(val emoji: String?, val color: String?, val url: String?)

    /**
     * Carries a new public key for a contact along with the text and send options of a message,
     * including self-destruct seconds, reply target and view-once.
     */
    data class PendingKeyChange(
        val contactId: String,
        val newPublicKey: String,
        val text: String,
        val selfDestructSecs: Int?,
        val replyToId: String?,
        val replyToText: String?,
        val replyToSender: String?,
        val viewOnce: Boolean,
    )

    private data class UploadResult(
        val fileId: String,
        val fileKey: String,
        val finalName: String,
        val finalSize: Long,
        val finalMime: String,
    )

    // Label for a day separator: "Today", "Yesterday", or the formatted date.
    private fun formatDateSeparator(timestamp: Long): String {
        val today = Calendar.getInstance()
        val msgDate = Calendar.getInstance().apply { timeInMillis = timestamp }
        return when {
            isSameDay(msgDate.timeInMillis, today.timeInMillis) -> "Today"
            else -> {
                // Reuses the same Calendar for the second check, so the Today check must run
                // first; after this step it holds the current time one day back.
                today.add(Calendar.DAY_OF_YEAR, -1)
                when {
                    isSameDay(msgDate.timeInMillis, today.timeInMillis) -> "Yesterday"
                    else -> DATE_SEPARATOR_FORMAT.format(Date(timestamp))
                }
            }
        }
    }

    companion object {
        /**
         * Built once, when the companion initialises, with the default locale at that time. The
         * pattern gives an abbreviated month name, an unpadded day and a four-digit year.
         */
        private val DATE_SEPARATOR_FORMAT = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
    }
}
