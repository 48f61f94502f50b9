/*
 * Backs a chat screen with actions on one conversation: the self-destruct timer and mute toggles,
 * block, report, delete, key verification, and downloading and opening files. The self-destruct
 * and mute toggles change their flag first, then persist through the conversation DAO in
 * viewModelScope, and restore the old value if that write throws. Most other actions call a
 * repository in a coroutine, log any exception and post a short text to _errorMessage. Received
 * files go from downloadAndDecrypt into a message asset update, and image or video files also go
 * to the media store; opening a file runs its path through a canonical-path check, then
 * FileProvider, then an ACTION_VIEW intent.
 */
package io.sybera.qwing.ui.screens.chats

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.data.local.dao.ConversationDao
import io.sybera.qwing.data.repository.ContactRepository
import io.sybera.qwing.data.repository.MessengerRepository
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class ChatViewModel @Inject constructor(
    private val messengerRepo: MessengerRepository,
    private val contactRepo: ContactRepository,
    private val conversationDao: ConversationDao,
        @dagger.hilt.android.qualifiers.ApplicationContext private val appContext: Context
) : ViewModel() {

    private val _errorMessage = MutableStateFlow<String?>(null)
    /**
     * Holds the last value passed to setConversationSelfDestruct; it goes back to the previous
     * value if the DAO write throws.
     */
    private val _selfDestructSecs = MutableStateFlow<Int?>(null)
    private val _isMuted = MutableStateFlow(false)
    private val _isBlocked = MutableStateFlow(false)

    /** IDs of file messages currently being downloaded — prevents double-fetch. */
    private val downloadingIds = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    fun setConversationSelfDestruct(seconds: Int?) {
        // The old value is captured before the change so the catch can restore it; changing 30 to
        // 60 and failing the save puts 30 back.
        val old = _selfDestructSecs.value
        _selfDestructSecs.value = seconds
        viewModelScope.launch {
            try { conversationDao.updateDefaultSelfDestruct(contactId, seconds) }
            catch (e: Exception) {
                Log.e("ChatViewModel", "self-destruct update failed: ${e.message}")
                _selfDestructSecs.value = old
                _errorMessage.value = "Couldn't save self-destruct setting"
            }
        }
    }

    fun toggleMute() {
        val old = _isMuted.value
        // newVal is computed once and captured, so the coroutine persists the same value the UI
        // was given even if the flag is toggled again before it runs.
        val newVal = !old
        _isMuted.value = newVal
        viewModelScope.launch {
            try { conversationDao.setMuted(contactId, newVal) }
            catch (e: Exception) {
                Log.e("ChatViewModel", "mute toggle failed: ${e.message}")
                _isMuted.value = old
                _errorMessage.value = "Couldn't update mute state"
            }
        }
    }

    fun toggleBlock() {
        // Keep the UI flag and the server copy in sync.
        val goingToBlock = !_isBlocked.value
        // The flag changes before the repository call; if the call throws, only a log entry is
        // written and no error message is posted.
        _isBlocked.value = goingToBlock
        viewModelScope.launch {
            try {
                if (goingToBlock) contactRepo.blockContact(contactId)
                else contactRepo.unblockContact(contactId)
            } catch (e: Exception) {
                Log.e("ChatViewModel", "block toggle failed: ${e.message}")
            }
        }
    }

    /**
     * Send an abuse report to the backend. Optionally also block the
     * contact afterwards.
     */
    fun reportUser(reason: String, alsoBlock: Boolean = true) {
        viewModelScope.launch {
            try {
                contactRepo.reportContact(contactId, reason)
                // Blocking happens only after reportContact returns without throwing, and is
                // skipped when the flag already says blocked.
                if (alsoBlock && !_isBlocked.value) {
                    _isBlocked.value = true
                    contactRepo.blockContact(contactId)
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Report failed: ${e.message}")
            }
        }
    }

    fun deleteConversation() {
        viewModelScope.launch {
            try { messengerRepo.deleteConversation(contactId) }
            catch (e: Exception) {
                Log.e("ChatViewModel", "delete conversation failed: ${e.message}")
                _errorMessage.value = "Couldn't delete conversation"
            }
        }
    }

    fun deleteContact() {
        viewModelScope.launch {
            // The contact delete must succeed first; if it throws, the launch returns early, so
            // the local conversation is kept.
            try { contactRepo.deleteContact(contactId) }
            catch (e: Exception) {
                Log.e("ChatViewModel", "delete contact failed: ${e.message}")
                _errorMessage.value = "Couldn't delete contact (server unreachable?)"
                return@launch
            }
            try { messengerRepo.deleteConversation(contactId) }
            catch (e: Exception) { /* failure of the local cleanup is ignored */ }
        }
    }

    /** Record a successful out-of-band key verification for this contact. */
    fun markVerified() {
        viewModelScope.launch {
            try { messengerRepo.markContactVerified(contactId) }
            catch (e: Exception) {
                Log.e("ChatViewModel", "mark verified failed: ${e.message}")
                _errorMessage.value = "Couldn't save verification"
            }
        }
    }

    /** Compute the safety number to display for OOB verification. */
    fun safetyNumber(theirPublicKeyHex: String): String =
        messengerRepo.computeSafetyNumber(theirPublicKeyHex)

    // -----------------------------------------------------------------------
    // File helpers
    // -----------------------------------------------------------------------

    private fun triggerLazyDownload(messageId: String, fileId: String, mime: String) {
        synchronized(downloadingIds) {
            // add returns false for an ID already in the set, so a second call for the same
            // message returns at once instead of starting a parallel download.
            if (!downloadingIds.add(messageId)) return // already in progress
        }
        viewModelScope.launch {
            try {
                // On success, both asset URIs are set to null and bytes.size is stored as given;
                // on failure, only a warning is logged.
                messengerRepo.downloadAndDecrypt(fileId).onSuccess { bytes ->
                    messengerRepo.updateMessageAsset(
                        id = messageId,
                        assetUri = null,
                        localTransferUri = null,
                        fileDecryptedKb = bytes.size.toLong()
                    )
                    // Only image/ and video/ MIME prefixes are copied to the media store; an
                    // "application/pdf" file is recorded but not saved there.
                    if (mime.startsWith("image/") || mime.startsWith("video/")) {
                        messengerRepo.saveToMediaStore(bytes, "received_media", mime)
                    }
                }.onFailure { e ->
                    Log.w("ChatViewModel", "Lazy download failed for $messageId: ${e.message}")
                }
            } finally {
                // The finally block frees the ID whether the download succeeded, failed or threw,
                // so a later call can try again.
                downloadingIds.remove(messageId)
            }
        }
    }

    /**
     * Decrypt a received file, then open it in an external viewer.
     */
    fun openSharedFile(context: android.content.Context, messageId: String) {
        // The callback gets a URI or null; null ends the call with no message.
        downloadAndDecryptFile(messageId) { uri ->
            if (uri == null) return@downloadAndDecryptFile
            // Path traversal guard: only allow URIs that live inside our cache or files directory
            val path = uri.path ?: return@downloadAndDecryptFile
            val cacheCanon = context.cacheDir.canonicalPath
            val filesCanon = context.filesDir.canonicalPath
            // Canonicalising resolves ".." segments and symbolic links before the prefix
            // comparison; if canonicalisation throws, nothing is opened.
            val resolved = try {
                File(path).canonicalPath
            } catch (e: Exception) { return@downloadAndDecryptFile }
            // A path that resolves outside both app directories returns without opening anything.
            if (!resolved.startsWith(cacheCanon) && !resolved.startsWith(filesCanon)) return@downloadAndDecryptFile
            try {
                // Derive the MIME type so the OS picks the right app to open the file.
                val msg = messages.value.find { it.id == messageId }
                val mime = msg?.fileMime?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
                    ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        msg?.fileName?.substringAfterLast('.', "")?.lowercase() ?: ""
                    ) ?: "*/*"
                // The authority is the package name plus ".fileprovider"; if getUriForFile throws
                // for this file, the outer catch absorbs it.
                val fileUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    File(resolved)
                )
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(fileUri, mime)
                    // Without this grant, the receiving app could not read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                try {
                    context.startActivity(intent)
                } catch (e: android.content.ActivityNotFoundException) {
                    // When no activity handles the type directly, a chooser is started instead; if
                    // that also throws, the outer catch ignores it.
                    context.startActivity(Intent.createChooser(intent, "Open with"))
                }
            } catch (e: Exception) { /* failures to open the file are ignored */ }
        }
    }
}
