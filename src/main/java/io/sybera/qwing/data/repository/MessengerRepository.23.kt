/*
 * Turns incoming pending messages, already parsed into StructuredContent, into stored incoming
 * MessageEntity rows and refreshes the sender's conversation. Each handler builds an entity whose
 * id is the server message id and inserts it through the message DAO. It then calls
 * updateConversation with a preview string and deliveredAndMaybeRead for that id, in that order.
 * openChatId decides whether the unread count rises. File messages may also write a video
 * thumbnail to the vault cache and start a background download on a scope owned by the repository,
 * while media keys go to a listener instead of storage.
 */
package io.sybera.qwing.data.repository

import android.util.Base64
import android.util.Log
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.data.remote.PendingMessageDto
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * As a singleton, openChatId, the media-key listener and bgScope are shared by every caller of
 * this repository.
 */
@Singleton
class MessengerRepository @Inject constructor(
    private val db: QwingDatabase,
    private val vaultRepo: VaultRepository
) {

    /** Called when a PQ media key arrives from a contact. */
    var onMediaKeyReceived: ((contactId: String, mediaKey: String) -> Unit)? = null

    /** Currently open chat — used to suppress unread count for active conversation. */
    @Volatile var openChatId: String? = null

    /** Scope for background work such as attachment downloads. */
    private val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Stores a text reply together with the quoted message's id, preview and sender taken from the
     * parsed content.
     */
    private suspend fun handleReply(
        msg: PendingMessageDto,
        contactId: String,
        contact: ContactEntity,
        parsed: StructuredContent
    ) {
        // A reply with null text ends here, so no row, conversation update or delivery call
        // happens for it.
        val text = parsed.text ?: return

        val entity = MessageEntity(
            id               = msg.id,
            contactId        = contactId,
            senderId         = contactId,
            content          = text,
            timestamp        = parseTimestamp(msg.createdAt),
            isFromMe         = false,
            status           = "DELIVERED",
            contentType      = "TEXT",
            isForwarded      = false,
            selfDestructSecs = msg.selfDestructSecs,
            replyToId        = parsed.replyToId,
            replyToPreview   = parsed.replyToPreview,
            replyToSender    = parsed.replyToSender,
            isViewOnce       = parsed.viewOnce,
            isOnlyViewed     = false
        )
        db.messageDao().insertIfAbsent(entity)

        // A view-once reply shows a fixed placeholder in the conversation preview instead of its
        // text.
        val preview = if (parsed.viewOnce) "\uD83D\uDD25 View once" else text
        // Unread grows only when the sender is not the chat currently open, so with openChatId
        // null every incoming message counts; incoming messages always pass wakeFromHidden as
        // true.
        updateConversation(contactId, preview, entity.timestamp, incrementUnread = contactId != openChatId, wakeFromHidden = true)
        deliveredAndMaybeRead(contactId, msg.id)
    }

    private suspend fun handlePlainMessage(
        msg: PendingMessageDto,
        contactId: String,
        contact: ContactEntity,
        plaintext: String,
        viewOnce: Boolean = false
    ) {
        // contentType is the server messageType upper-cased, so "text" becomes "TEXT", except that
        // view-once messages are forced to "TEXT".
        val entity = MessageEntity(
            id               = msg.id,
            contactId        = contactId,
            senderId         = contactId,
            content          = plaintext,
            timestamp        = parseTimestamp(msg.createdAt),
            isFromMe         = false,
            status           = "DELIVERED",
            contentType      = if (viewOnce) "TEXT" else msg.messageType.uppercase(),
            selfDestructSecs = msg.selfDestructSecs,
            isViewOnce       = viewOnce,
            isOnlyViewed     = false
        )
        db.messageDao().insertIfAbsent(entity)

        val preview = if (viewOnce) "\uD83D\uDD25 View once" else plaintext
        updateConversation(contactId, preview, entity.timestamp, incrementUnread = contactId != openChatId, wakeFromHidden = true)
        deliveredAndMaybeRead(contactId, msg.id)
    }

    /**
     * Stores an attachment message; without a fileId nothing is stored, and a missing name, size
     * or MIME falls back to "file", 0 and application/octet-stream.
     */
    private suspend fun handleFileMessage(
        msg: PendingMessageDto,
        contactId: String,
        contact: ContactEntity,
        parsed: StructuredContent,
        isVoice: Boolean = false
    ) {
        val text = parsed.text ?: ""
        val fileId = parsed.fileId ?: return
        val fileName = parsed.fileName ?: "file"
        val fileSize = parsed.fileSize ?: 0L
        val fileMime = parsed.fileMime ?: "application/octet-stream"
        val isImage  = fileMime.startsWith("image/")

        // Voice is checked first, so a voice note with an image MIME still reads "Voice message".
        val displayText = when {
            isVoice -> "Voice message"
            isImage -> "Sent an image"
            else    -> "Sent a file: $fileName"
        }

        // Images and voice keep the caption as sent, even if empty, while other files fall back to
        // the display text, so an empty caption on report.pdf stores "Sent a file: report.pdf".
        val entity = MessageEntity(
            id               = msg.id,
            contactId        = contactId,
            senderId         = contactId,
            content          = if (isImage || isVoice) text else text.ifEmpty { displayText },
            timestamp        = parseTimestamp(msg.createdAt),
            isFromMe         = false,
            status           = "DELIVERED",
            contentType      = if (isVoice) "VOICE" else "FILE",
            selfDestructSecs = msg.selfDestructSecs,
            forwardedFrom    = parsed.forwardedFrom,
            isViewOnce       = parsed.viewOnce,
            attachmentId     = fileId,
            attachmentName   = fileName,
            attachmentSize   = fileSize,
            attachmentMime   = fileMime,
            attachmentKey    = parsed.fileKey
        )
        db.messageDao().insertIfAbsent(entity)

        val lastPreview = if (parsed.viewOnce) "\uD83D\uDD25 View once" else displayText
        updateConversation(contactId, lastPreview, entity.timestamp, incrementUnread = contactId != openChatId, wakeFromHidden = true)
        deliveredAndMaybeRead(contactId, msg.id)

        // Decode the video thumbnail into the disk thumb cache
        val thumbBase64 = parsed.videoThumbBase64
        // Thumbnails are cached only for video MIME types and never for view-once messages; a
        // decode or write failure is only logged, and the stored message stays.
        if (thumbBase64 != null && fileMime.startsWith("video/") && !parsed.viewOnce) {
            try {
                val thumbBytes = Base64.decode(thumbBase64, Base64.NO_WRAP)
                vaultRepo.getThumbCacheFile(fileId).writeBytes(thumbBytes)
                vaultRepo.trimMediaCache()
            } catch (e: Exception) {
                Log.w("MessengerRepo", "Failed to persist video thumb: ${e.message}")
            }
        }

        // Download and decrypt images and voice messages in the background
        val fileKey = parsed.fileKey
        // Only images and voice notes that have a key and are not view-once are fetched here. The
        // launch does not suspend this handler, so it returns before the download ends, and the
        // SupervisorJob keeps one failed download from cancelling the others on the scope.
        if (isImage || isVoice) {
            if (fileKey != null && !parsed.viewOnce) {
                bgScope.launch {
                    downloadAndDecryptAttachment(fileMime, fileId, fileKey, msg)
                }
            }
        }
    }

    /**
     * Passes a media key to the registered listener; if the key is missing or no listener is set,
     * the key is dropped without being stored.
     */
    private fun handleMediaKey(parsed: StructuredContent, contactId: String) {
        val key = parsed.mediaKey ?: return
        Log.d("MessengerRepo", "Received PQ media key")
        onMediaKeyReceived?.invoke(contactId, key)
    }

}
