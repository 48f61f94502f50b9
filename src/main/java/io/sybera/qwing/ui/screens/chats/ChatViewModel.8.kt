/*
 * Turns stored chat messages into display rows and exports decrypted attachments to shared
 * storage. Export first downloads and decrypts through the vault repository, which yields a local
 * Uri. On Android Q and later, that Uri is copied into a MediaStore entry; on older versions it
 * goes back to the caller. The message-mapping extension reads cached media, thumbnails and stored
 * URIs for each message to choose what to display, and it can start a lazy download for images
 * with no local bytes. Time labels share one formatter, and date separators compare each message
 * with the one before it.
 */
package io.sybera.qwing.ui.screens.chats

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.data.repository.MessengerRepository
import io.sybera.qwing.data.repository.VaultRepository
import io.sybera.qwing.domain.model.Message
import io.sybera.qwing.domain.model.MessageStatus
import io.sybera.qwing.domain.model.MessageType
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * appContext is used only for its contentResolver, and both repositories are public vals. The
 * savedStateHandle constructor parameter is not kept as a property.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    @ApplicationContext private val appContext: Context,
    val messengerRepo: MessengerRepository,
    val vaultRepo: VaultRepository
) : ViewModel() {

    // Export a decrypted attachment to the user-visible shared store
    // (Pictures/Qwing, Movies/Qwing or Downloads/Qwing) via MediaStore. Reuses
    // downloadAndDecryptFile() to decrypt first. On success invokes onResult(true),
    // on failure onResult(false); before Android Q the decrypted URI is passed to
    // onLegacyExport instead.
    fun saveAttachment(messageId: String, onResult: (Boolean) -> Unit, onLegacyExport: (Uri) -> Unit) {
        // Decryption runs in its own coroutine, so this callback runs later, once per call, with
        // null on any lookup or decrypt failure.
        downloadAndDecryptFile(messageId) { uri ->
            if (uri == null) { onResult(false); return@downloadAndDecryptFile }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Pre-Q: no MediaStore insert here; hand the URI back to the UI for export.
                onLegacyExport(uri)
                return@downloadAndDecryptFile
            }
            // The display name and MIME type come from the in-memory message list. If the id is
            // not there, both are null, and writeToMediaStore falls back to a generated name and
            // an inferred MIME type.
            val msg = messages.value.find { it.id == messageId }
            // onResult receives the Boolean from the copy, so callers get exactly one true or
            // false on this path.
            viewModelScope.launch {
                onResult(writeToMediaStore(
                    src = uri,
                    fileName = msg?.fileName,
                    mime = msg?.fileMime
                ))
            }
        }
    }

    private fun writeToMediaStore(src: Uri, fileName: String?, mime: String?): Boolean {
        val resolver = appContext.contentResolver
        // A blank MIME type or the generic octet-stream is replaced by a guess from the file
        // extension. For example, "application/octet-stream" with "Report.PDF" looks up "pdf". A
        // name with no dot looks up "", which finds nothing, so the type ends as octet-stream.
        val finalMime = mime?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileName?.substringAfterLast('.', "")?.lowercase() ?: ""
            )
            ?: "application/octet-stream"
        // Without a usable name, the entry is named from the current epoch milliseconds, e.g.
        // Qwing_1700000000000.
        val name = fileName?.takeIf { it.isNotBlank() } ?: "Qwing_${System.currentTimeMillis()}"
        val isImage = finalMime.startsWith("image/")
        val isVideo = finalMime.startsWith("video/")
        // MediaStore.Downloads exists only from Android Q, so this relies on saveAttachment
        // returning early below Q.
        val collection = when {
            isImage -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            isVideo -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else    -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
        }
        // The relative path's top folder is kept matched to the collection chosen above: images go
        // under Pictures, videos under Movies and everything else under Download.
        val relPath = when {
            isImage -> Environment.DIRECTORY_PICTURES + "/Qwing"
            isVideo -> Environment.DIRECTORY_MOVIES + "/Qwing"
            else    -> Environment.DIRECTORY_DOWNLOADS + "/Qwing"
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, finalMime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relPath)
            // The row is inserted as pending, so other apps don't see a partial file while bytes
            // are copied.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A null insert means there is no row to clean up, so this returns false directly.
        val dest = resolver.insert(collection, values) ?: return false
        return try {
            // The output stream is opened before the input stream, and `use` closes both. Either
            // open returning null becomes an IOException, so it takes the same catch path as a
            // copy error.
            resolver.openOutputStream(dest)?.use { out ->
                resolver.openInputStream(src)?.use { it.copyTo(out) }
                    ?: throw IOException("Could not open decrypted source")
            } ?: throw IOException("Could not open MediaStore output")
            // Clear the pending flag now that content is fully written so the file appears.
            resolver.update(dest, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            true
        } catch (e: Exception) {
            // The half-written pending row is removed. An error while deleting is swallowed, so
            // the result stays false and the original exception is still logged.
            try { resolver.delete(dest, null, null) } catch (_: Exception) {}
            Log.e("ChatViewModel", "MediaStore write failed", e)
            false
        }
    }

    /**
     * This reads the message from the repository rather than the in-memory list. It needs both
     * fileId and fileKey; if either is missing, or the message is unknown, it reports null without
     * downloading.
     */
    fun downloadAndDecryptFile(messageId: String, onResult: (Uri?) -> Unit) {
        viewModelScope.launch {
            try {
                val msg = messengerRepo.getMessageById(messageId) ?: return@launch onResult(null)
                val fileId = msg.fileId ?: return@launch onResult(null)
                val fileKey = msg.fileKey ?: return@launch onResult(null)

                // Pick appropriate extension from original filename or mime type
                val ext = msg.fileName?.substringAfterLast('.', "")?.lowercase()
                    ?.let { if (it.isNotEmpty() && it.length in 1..6) ".$it" else null }
                    ?: when {
                        // The extension from the file name wins if it has 1 to 6 characters.
                        // "clip.jpeg" gives ".jpeg", but "x.verylongext" (11 characters) falls
                        // through to these MIME checks. Only png, gif, webp and pdf are recognised
                        // here; any other type gets no extension.
                        msg.fileMime?.contains("png") == true -> ".png"
                        msg.fileMime?.contains("gif") == true -> ".gif"
                        msg.fileMime?.contains("webp") == true -> ".webp"
                        msg.fileMime?.contains("pdf") == true -> ".pdf"
                        else -> ""
                    }

                // The extension is passed through so the decrypted file has a suffix matching its
                // content, and the returned Uri goes straight to the caller.
                val file = vaultRepo.downloadSharedMedia(fileId, fileKey, ext)
                onResult(file)
            } catch (e: Exception) {
                // Any exception during lookup, download or decryption is reported as null instead
                // of being thrown.
                onResult(null)
            }
        }
    }

    /**
     * This maps messages in list order and compares each with the previous element, so date
     * separators are right only if the list is chronological. Download failures stop lazy
     * downloads from repeating and also mark the row as failed.
     */
    private fun List<Message>.toUiMessages(
        downloadFailures: Set<String>,
        groupMemberNames: Map<String, String>,
        groupMemberAvatars: Map<String, MessengerRepository.MemberAvatar>,
        peerAvatar: PeerAvatar
    ): List<MessageUi> {
        val formatter = TIME_FORMAT
        return mapIndexed { i, msg ->
            val prev = if (i > 0) this[i - 1] else null
            // The first message always gets a separator. Messages at 23:50 and 00:10 the next day
            // get one too, because the calendar day changes.
            val showDate = prev == null || !isSameDay(prev.timestamp, msg.timestamp)
            val dateSep = if (showDate) formatDateSeparator(msg.timestamp) else null
            val isVoice = msg.messageType == MessageType.VOICE
            // A voice message counts as neither image nor video, even if its MIME type starts with
            // image/ or video/.
            val isImg = !isVoice && msg.fileMime?.startsWith("image/") == true
            // Video attachments show the cached decrypted thumbnail.
            val isVid = !isVoice && msg.fileMime?.startsWith("video/") == true
            // Voice messages keep their stored fileUri; other attachments resolve it below.
            var fileUri: String? = if (isVoice) msg.fileUri else null

            if (isImg) {
                // Check if local high-res file exists in cache
                msg.fileId?.let { fid ->
                    val ext = when {
                        // The cache file name here depends only on the MIME type, and any type
                        // other than png, gif or webp maps to ".jpg". This differs from
                        // downloadAndDecryptFile, which prefers the original file name's
                        // extension.
                        msg.fileMime?.contains("png") == true -> ".png"
                        msg.fileMime?.contains("gif") == true -> ".gif"
                        msg.fileMime?.contains("webp") == true -> ".webp"
                        else -> ".jpg"
                    }
                    val highResFile = vaultRepo.getMediaCacheFile(fid, ext)
                    // A zero-length cache file is treated as absent, so an empty file never
                    // replaces the placeholder.
                    if (highResFile.exists() && highResFile.length() > 0L) {
                        fileUri = Uri.fromFile(highResFile).toString()
                    }
                }

                // Fall back to the stored URI; a file:// URI whose file no longer
                // exists is dropped so the placeholder shows instead.
                if (fileUri == null && msg.fileUri != null) {
                    val uri = msg.fileUri!!
                    if (uri.startsWith("file://")) {
                        val p = try { Uri.parse(uri).path } catch (_: Exception) { null }
                        if (p != null && File(p).exists()) fileUri = uri
                        // else: stale/missing → leave fileUri = null (placeholder)
                    } else {
                        fileUri = uri // non-file URI (content://, http...) — keep
                    }
                }

                // Lazy download: if the bytes are missing, trigger the download,
                // but only once the message is delivered (SENT/DELIVERED/READ).
                val delivered = msg.status == MessageStatus.SENT ||
                    msg.status == MessageStatus.DELIVERED ||
                    msg.status == MessageStatus.READ
                // Don't re-trigger a download that already failed (downloadFailures)
                // so it never loops.
                if (!downloadFailures.contains(msg.id) && fileUri == null && delivered && msg.fileId != null && msg.fileKey != null) {
                    // msg.fileId is smart-cast to non-null by the check just above.
                    triggerLazyDownload(msg.id, msg.fileId, msg.fileMime!!)
                }
            } else if (isVid && msg.fileId != null) {
                // For videos, use the cached decrypted thumbnail if present.
                val thumb = vaultRepo.getThumbCacheFile(msg.fileId)
                // Only a non-empty thumbnail is used. Otherwise a video row has a null fileUri.
                if (thumb.exists() && thumb.length() > 0L) fileUri = Uri.fromFile(thumb).toString()
            }

            // Unknown group members are shown by the first 8 characters of their senderId, or the
            // whole id if it is shorter.
            val groupName: String? = if (isGroup && !msg.isMe && msg.senderId != null)
                groupMemberNames[msg.senderId] ?: msg.senderId.take(8)
            else null

            // Per-sender avatar (not-me only): 1:1 comes from peerAvatar; groups
            // from the senderId→avatar map.
            val avatarEmoji: String?; val avatarColor: String?; val avatarPhotoUrl: String?
            if (msg.isMe) { avatarEmoji = null; avatarColor = null; avatarPhotoUrl = null }
            else if (!isGroup) {
                avatarEmoji = peerAvatar.emoji; avatarColor = peerAvatar.color; avatarPhotoUrl = peerAvatar.url
            } else {
                val m = msg.senderId?.let { groupMemberAvatars[it] }
                avatarEmoji = m?.emoji; avatarColor = m?.color
                // A group member's photoUrl is treated as a path and turned into an absolute URL
                // by prefixing a fixed host string.
                avatarPhotoUrl = m?.photoUrl?.let { "https://api-staging.chatapp.example" + it }
            }

            // Own messages carry no sender name, sender id or avatar fields. downloadFailed is
            // taken from the same set that blocks repeated lazy downloads.
            MessageUi(
                id = msg.id,
                plaintext = msg.content,
                time = formatter.format(Date(msg.timestamp)),
                timestamp = msg.timestamp,
                isMe = msg.isMe,
                status = msg.status,
                messageType = msg.messageType,
                senderName = groupName,
                senderId = if (msg.isMe) null else msg.senderId,
                senderEmoji = avatarEmoji,
                senderAvatarColor = avatarColor,
                senderPhotoUrl = avatarPhotoUrl,
                showDateSeparator = showDate,
                dateSeparatorText = dateSep,
                replyToId = msg.replyToId,
                replyToText = msg.replyToText,
                replyToSender = msg.replyToSender,
                forwardedFrom = msg.forwardedFrom,
                edited = msg.edited,
                viewOnce = msg.viewOnce,
                viewOnceOpened = msg.viewOnceOpened,
                reactions = msg.reactions,
                isPinned = msg.isPinned,
                selfDestructSecs = msg.selfDestructSecs,
                fileId = msg.fileId,
                fileName = msg.fileName,
                fileSize = msg.fileSize,
                fileMime = msg.fileMime,
                fileUri = fileUri,
                downloadFailed = msg.id in downloadFailures
            )
        }
    }

    /**
     * Comparing year and day-of-year in the default time zone keeps Dec 31 and Jan 1 apart. Two
     * different years are never the same day, even when their day-of-year numbers match.
     */
    private fun isSameDay(ts1: Long, ts2: Long): Boolean {
        val c1 = Calendar.getInstance().apply { timeInMillis = ts1 }
        val c2 = Calendar.getInstance().apply { timeInMillis = ts2 }
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
    }

    companion object {
        /**
         * The formatter gives 24-hour times such as 09:05 and 21:40, and one instance is shared by
         * every mapping pass.
         */
        private val TIME_FORMAT = SimpleDateFormat("HH:mm", Locale.getDefault())
    }
}
