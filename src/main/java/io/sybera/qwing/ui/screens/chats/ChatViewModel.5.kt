package io.sybera.qwing.ui.screens.chats

import android.graphics.Bitmap
import android.util.Base64
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.data.repository.ContactRepository
import io.sybera.qwing.data.repository.MessengerRepository
import io.sybera.qwing.data.repository.VaultRepository
import io.sybera.qwing.domain.model.Contact
import io.sybera.qwing.domain.model.VaultFile
import java.io.ByteArrayOutputStream
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * UI-side form of one chat message. Plain text messages keep the defaults: type "text", empty file
 * fields, zero duration and no reply or poll data; the replyTo fields copy the quoted message's
 * id, text and side so the quote can be drawn without a second lookup.
 */
data class MessageUi(
    val id: String,
    val text: String,
    val isMine: Boolean,
    val time: String,
    val date: String,
    val status: String,
    val type: String = "text",
    val fileName: String = "",
    val fileSize: String = "",
    val fileUrl: String = "",
    val fileMimeType: String = "",
    val duration: Int = 0,
    val replyToId: String? = null,
    val replyToText: String? = null,
    val replyToIsMine: Boolean = false,
    val pollData: MessagePoll? = null,
)

// ── Chat ViewModel ────────────────────────────────────────────────────────────

@HiltViewModel
class ChatViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val messengerRepo: MessengerRepository,
    private val chatService: ChatService,
    private val contactRepo: ContactRepository,
    private val keyStore: KeyStore,
    private val vaultRepo: VaultRepository,
) : ViewModel() {

    /**
     * Read once from the navigation arguments at construction; if "contactId" is absent,
     * checkNotNull throws IllegalStateException and the ViewModel is never created.
     */
    val contactId: String = checkNotNull(savedStateHandle["contactId"])

    private val _contactName = MutableStateFlow("")
    val contactName: StateFlow<String> = _contactName.asStateFlow()

    /** The raw fingerprint for the contact. */
    private val _contactFingerprint = MutableStateFlow("")
    val contactFingerprint: StateFlow<String> = _contactFingerprint.asStateFlow()

    /** Whether the contact is currently online. */
    private val _isOnline = MutableStateFlow(false)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    /** Group members. */
    private val _members = MutableStateFlow<List<String>>(emptyList())

    data class GroupChatMessage(val fromID: String, val text: String)

    private val _messageError = MutableStateFlow<String?>(null)

    /** Returns the current user's public key base64, or null if not set yet. */
    private val myPublicKeyBase64: String?
        get() = keyStore.getPublicKeyBase64()

    /** Message currently being replied to, or null if not replying. */
    private val _replyingTo = MutableStateFlow<MessageUi?>(null)
    val replyingTo: StateFlow<MessageUi?> = _replyingTo.asStateFlow()

    /** Vault file listing and its loading state. */
    private val _vaultFiles = MutableStateFlow<List<VaultFile>>(emptyList())
    val vaultFiles: StateFlow<List<VaultFile>> = _vaultFiles.asStateFlow()
    private val _vaultLoading = MutableStateFlow(false)
    val vaultLoading: StateFlow<Boolean> = _vaultLoading.asStateFlow()

    /**
     * Compresses a frame to a small base64 JPEG thumbnail.
     *
     * Target: ≤ [maxDim] px on the longest edge, then re-encoded at [quality] JPEG.
     * If the JPEG is still larger than 30 000 bytes, returns null.
     */
    private fun compressThumb(frame: Bitmap, maxDim: Int, quality: Int): String? {
        // Scale factor from the longest edge, capped at 1 so small frames are never enlarged; e.g.
        // 4000×3000 with maxDim 320 gives 0.08, so 320×240.
        val scale = (maxDim.toFloat() / maxOf(frame.width, frame.height)).coerceAtMost(1f)
        val scaled = if (scale < 1f) {
            // coerceAtLeast(1) keeps a very thin frame from rounding to a zero-pixel side, which
            // createScaledBitmap would reject.
            val w = (frame.width * scale).toInt().coerceAtLeast(1)
            val h = (frame.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(frame, w, h, true)
        } else frame
        val buf = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, buf)
        // Only the scaled copy is recycled; the caller's frame stays usable.
        if (scaled !== frame) scaled.recycle()
        // The size check is on the raw JPEG bytes, so the base64 string returned can be about a
        // third longer, roughly 40 000 characters at most.
        if (buf.size() > 30_000) return null
        // NO_WRAP keeps the base64 on one line with no inserted newlines.
        return Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP)
    }

    private val messages: StateFlow<List<MessageUi>>

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Runs [block], retrying transient network errors after each delay in
     * [FILE_UPLOAD_RETRY_DELAYS_MS]; rethrows once the delays are used up.
     */
    private suspend fun retryTransientFileUpload(block: suspend () -> UploadResult): UploadResult {
        // attempt indexes the delay table; with three delays the block runs at most four times,
        // waiting 500, 1 000, then 2 000 ms, 3.5 s in total before the last failure is rethrown.
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: Exception) {
                // Cancellation is rethrown first so a cancelled scope stops at once instead of
                // being retried or counted as a failure.
                if (e is kotlinx.coroutines.CancellationException) throw e
                if (!isTransientNetworkError(e)) throw e
                if (attempt >= FILE_UPLOAD_RETRY_DELAYS_MS.size) throw e
                val backoffMs = FILE_UPLOAD_RETRY_DELAYS_MS[attempt]
                android.util.Log.w(
                    "ChatViewModel",
                    "File upload transient ${e.javaClass.simpleName}, retrying in ${backoffMs}ms"
                )
                kotlinx.coroutines.delay(backoffMs)
                attempt++
            }
        }
    }

    /** Network I/O failures, and HTTP 5xx, 408 and 429 responses, count as transient. */
    private fun isTransientNetworkError(e: Throwable): Boolean {
        // Checked in order from specific to general; any other IOException still counts as
        // transient.
        if (e is java.net.UnknownHostException) return true
        if (e is java.net.SocketTimeoutException) return true
        if (e is java.net.SocketException) return true
        if (e is java.net.ConnectException) return true
        if (e is java.io.InterruptedIOException) return true
        // HttpException is not an IOException, so it needs its own check: 503, 408 or 429 retries,
        // while 404 or 401 fails at once.
        if (e is retrofit2.HttpException) {
            val code = e.code()
            return code in 500..599 || code == 408 || code == 429
        }
        if (e is java.io.IOException) return true
        // Anything else, such as parsing or state errors, fails on the first try.
        return false
    }

    /** Returns the contact, or null if loading fails. */
    suspend fun loadContact(): Contact? =
        try { contactRepo.getContact(contactId) } catch (_: Exception) { null }

    /**
     * Fetches the vault listing.
     */
    fun loadVaultFiles() {
        // The listing is replaced only on success; on failure the previous list stays and an error
        // text is shown instead.
        viewModelScope.launch {
            _vaultLoading.value = true
            try {
                _vaultFiles.value = vaultRepo.loadFiles()
            } catch (e: Exception) {
                android.util.Log.e("ChatViewModel", "loadVaultFiles failed", e)
                _errorMessage.value = "Failed to load vault: ${e.message ?: "unknown error"}"
            } finally {
                _vaultLoading.value = false
            }
        }
    }

    /**
     * Downloads a vault file and sends it as an attachment.
     * Images are sent as images; all other types are sent as files.
     */
    fun sendVaultFile(file: VaultFile) {
        viewModelScope.launch {
            try {
                val tempUri = vaultRepo.downloadFile(file.id, file.name)
                // Takes the text after the last dot, lowercased: "Photo.JPG" gives "jpg", so
                // image/jpeg is sent as an image; a name with no dot gives "" and falls back to
                // application/octet-stream, sent as a file.
                val ext = file.name.substringAfterLast('.', "").lowercase()
                val mime = android.webkit.MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(ext) ?: "application/octet-stream"
                // The file is downloaded to a temporary URI first and that URI is passed on, with
                // the listing's name and size.
                sendFile(uri = tempUri, name = file.name, size = file.size, mime = mime, asFile = !mime.startsWith("image/"))
            } catch (e: Exception) {
                android.util.Log.e("ChatViewModel", "sendVaultFile failed", e)
                _errorMessage.value = "Failed to send vault file: ${e.message ?: "unknown error"}"
            }
        }
    }

    fun markAsRead() {
        viewModelScope.launch {
            // Best effort: any failure is dropped, so the unread state may stay unchanged without
            // telling the user.
            try { messengerRepo.markAsRead(contactId) } catch (_: Exception) {}
        }
    }

    fun reply(messageId: String) {
        // Searches the current message list by id; an unknown id returns early and leaves any
        // existing reply target as it was.
        val msg = messages.value.find { it.id == messageId } ?: return
        _replyingTo.value = msg
    }

    /**
     * Clearing this sets replyingTo back to null, so the next message is not sent as a reply.
     */
    fun cancelReply() { _replyingTo.value = null }

    companion object {
        private const val POLL_MS = 5_000L

        /** Backoff delays between file upload retries. */
        private val FILE_UPLOAD_RETRY_DELAYS_MS = longArrayOf(500L, 1_000L, 2_000L)
    }
}

/**
 * Pairs a group member's id with their username, one entry per member.
 */
data class GroupMemberRO(
    val id: String,
    val username: String,
)
