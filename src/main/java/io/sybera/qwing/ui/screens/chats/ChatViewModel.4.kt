/*
 * Holds the state and actions of one chat screen, for either a direct contact or a group, chosen
 * from the saved navigation arguments. Messages, group members and the user's name come from
 * database flows shared lazily in viewModelScope, while input text, reply, edit, view-once and
 * recording state live in MutableStateFlows the UI observes. User actions snapshot and reset this
 * state on the calling thread, then launch coroutines that call MessengerRepository. Failures
 * become an error string, a log entry, or a PendingKeyChange when the peer's identity key changed.
 * The draft is restored at construction and saved in onCleared.
 */
package io.sybera.qwing.ui.screens.chats

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.sybera.qwing.data.repository.MessengerRepository
import io.sybera.qwing.data.repository.PeerIdentityChangedException
import io.sybera.qwing.util.VoiceRecorder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Takes message, contact, group and identity data sources plus the application context, which the
 * voice recorder and the video thumbnail extractor use.
 */
class ChatViewModel(
    private val repository: MessageRepository,
    internal val messengerRepo: MessengerRepository,
    private val contactDao: ContactDao,
    private val groupDao: GroupDao,
    private val identityDao: IdentityDao,
    private val savedStateHandle: SavedStateHandle,
    private val appContext: Context
) : ViewModel() {

    /**
     * A missing id becomes "", and the flows below then fall back to constant empty lists instead
     * of querying with it.
     */
    val contactId: String = savedStateHandle.get<String>("contactId") ?: ""
    /**
     * Either signal is enough: "grp_7" counts as a group even without the flag, and any id counts
     * as a group when the saved flag is the string "true".
     */
    val isGroup: Boolean = contactId.startsWith("grp_") || (savedStateHandle.get<String>("isGroup") == "true")

    /**
     * Lazily starts collecting on the first subscriber and keeps collecting until viewModelScope
     * ends.
     */
    val messages: StateFlow<List<MessageEntity>> =
        if (contactId.isNotEmpty()) repository.getMessages(contactId)
            .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
        else MutableStateFlow<List<MessageEntity>>(emptyList()).asStateFlow()

    val groupMembers: StateFlow<List<String>> =
        if (isGroup && contactId.isNotEmpty()) groupDao.getMembers(contactId)
            .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
        else MutableStateFlow<List<String>>(emptyList()).asStateFlow()

    internal val _contactName = MutableStateFlow(savedStateHandle.get<String>("contactName") ?: "")
    val contactName: StateFlow<String> = _contactName.asStateFlow()

    /**
     * "You" is used both before the first emission and when no identity row exists.
     */
    val myUsername: StateFlow<String> = identityDao.getIdentity()
        .map { it?.username ?: "You" }
        .stateIn(viewModelScope, SharingStarted.Lazily, "You")

    /**
     * Restores the saved draft under the same "draft_<contactId>" key that draftKey builds; an
     * unavailable preferences store or a missing entry gives an empty input.
     */
    private val inputText = MutableStateFlow(
        draftPrefs()?.getString("draft_${savedStateHandle.get<String>("contactId") ?: ""}", "") ?: ""
    )
    val typingPeers = repository.typingPeers

    /**
     * Set by failed actions below; nothing in this class resets it to null.
     */
    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Key-change confirm dialog. Set when a PeerIdentityChangedException is caught.
    private val _pendingKeyChange = MutableStateFlow<PendingKeyChange?>(null)
    /**
     * Holds everything needed to repeat a send once the user accepts the peer's new key.
     */
    val pendingKeyChange: StateFlow<PendingKeyChange?> = _pendingKeyChange.asStateFlow()

    data class PendingKeyChange(
        val contactId: String,
        val newPublicKey: String,
        val text: String,
        val selfDestructDurationSeconds: Int?,
        val replyToMessageId: String?,
        val replyToContent: String?,
        val replyToSenderName: String,
        val viewOnce: Boolean
    )

    // Network connectivity state exposed to the UI.
    private val _networkError = MutableStateFlow(false)
    val networkError: StateFlow<Boolean> = _networkError.asStateFlow()

    // Reply state
    private val _replyingTo = MutableStateFlow<MessageUi?>(null)
    val replyingTo: StateFlow<MessageUi?> = _replyingTo.asStateFlow()

    // Prevents concurrent sends
    private val isSending = AtomicBoolean(false)

    fun setReplyTo(message: MessageUi?) {
        _replyingTo.value = message
    }

    fun clearReplyTo() {
        _replyingTo.value = null
    }

    // Edit state
    private val _editingMessage = MutableStateFlow<MessageUi?>(null)
    val editingMessage: StateFlow<MessageUi?> = _editingMessage.asStateFlow()

    /**
     * Loads the message text into the input so it can be edited; passing null clears the edit
     * target but keeps the current input.
     */
    fun setEditMessage(message: MessageUi?) {
        _editingMessage.value = message
        if (message != null) {
            inputText.value = message.content
        }
    }

    /**
     * Unlike clearReplyTo, this also empties the input, dropping the edited text.
     */
    fun clearEditMessage() {
        _editingMessage.value = null
        inputText.value = ""
    }

    // Delete-for-me / delete-for-everyone actions.
    fun deleteForMe(id: String) {
        // Failures are turned into a user-facing message and are not logged.
        viewModelScope.launch {
            try { messengerRepo.deleteForMe(contactId, id) }
            catch (e: Exception) { _errorMessage.value = "Delete failed" }
        }
    }

    fun deleteForEveryone(id: String) {
        viewModelScope.launch {
            try { messengerRepo.deleteForEveryone(contactId, id) }
            catch (e: Exception) { _errorMessage.value = "Could not delete for everyone" }
        }
    }

    // Emoji reactions.
    fun react(messageId: String, emoji: String) {
        viewModelScope.launch {
            try { messengerRepo.sendReaction(contactId, messageId, emoji) }
            catch (e: Exception) { _errorMessage.value = "Reaction failed" }
        }
    }

    // View-once: when armed, the next outbound message is sent as view-once.
    private val _viewOnceArmed = MutableStateFlow(false)
    val viewOnceArmed: StateFlow<Boolean> = _viewOnceArmed.asStateFlow()
    /**
     * Toggles rather than sets; send and sendFile reset it to false after reading it, so it
     * applies to one outbound message only.
     */
    fun armViewOnce() { _viewOnceArmed.value = !_viewOnceArmed.value }

    fun isGroupMessage(msgId: String): Boolean = true

    // Voice recording
    private val voiceRecorder = VoiceRecorder(appContext)
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()

    // Recording duration for the UI timer
    private val _recordingDuration = MutableStateFlow(0L)
    val recordingDuration: StateFlow<Long> = _recordingDuration.asStateFlow()
    private var recordingTimerJob: Job? = null

    fun startRecording() {
        // Guards against a second start while already recording.
        if (_isRecording.value) return
        _isRecording.value = true
        _recordingDuration.value = 0L
        voiceRecorder.start()
        // The counter counts whole seconds: after 3.5 s of recording it shows 3. The loop runs
        // until stopRecording or cancelRecording cancels this job.
        recordingTimerJob = viewModelScope.launch {
            while (true) {
                delay(1000)
                _recordingDuration.value += 1
            }
        }
    }

    fun stopRecording() {
        recordingTimerJob?.cancel()
        _isRecording.value = false
        _recordingDuration.value = 0L
        // stop() yields the file and its duration, or null, in which case nothing is sent; the UI
        // counter is already reset before this point.
        voiceRecorder.stop()?.let { (file, durationMs) ->
            val uri = android.net.Uri.fromFile(file)
            sendVoiceMessage(uri, file.length(), durationMs)
        }
    }

    fun cancelRecording() {
        recordingTimerJob?.cancel()
        _isRecording.value = false
        _recordingDuration.value = 0L
        voiceRecorder.cancel()
    }

    private fun sendVoiceMessage(uri: Uri, size: Long, durationMs: Long = 0) {
        viewModelScope.launch {
            // The name is built from the current time in milliseconds, so each recording gets a
            // distinct name such as voice_<millis>.m4a.
            val name = "voice_${System.currentTimeMillis()}.m4a"
            try {
                messengerRepo.sendFile(
                    recipientId = contactId,
                    fileUri = uri.toString(),
                    fileName = name,
                    fileSize = size,
                    fileType = "audio/mp4",
                    caption = null,
                    displayAsFile = false,
                    durationMs = durationMs
                )
            } catch (e: PeerIdentityChangedException) {
                // The file name stands in as the text to show in the key-change dialog, with no
                // reply or self-destruct data.
                _pendingKeyChange.value = PendingKeyChange(
                    contactId = e.contactId,
                    newPublicKey = e.newPublicKey,
                    text = name,
                    selfDestructDurationSeconds = null,
                    replyToMessageId = null,
                    replyToContent = null,
                    replyToSenderName = "You",
                    viewOnce = false
                )
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Voice send failed", e)
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            try {
                // On success the network flag is cleared; on failure it is left as it was and the
                // locally stored messages stay visible through the messages flow.
                messengerRepo.fetchPendingMessages()
                _networkError.value = false
            } catch (e: Exception) {
                // Network failed — keep local messages visible
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        val draft = inputText.value
        // A blank draft removes the stored key, so a reopened chat starts empty instead of with
        // whitespace.
        draftPrefs()?.edit()?.apply {
            if (draft.isBlank()) remove(draftKey) else putString(draftKey, draft)
            apply()
        }
        // Clear the open chat id if it still points at this chat.
        if (messengerRepo.openChatId == contactId) {
            messengerRepo.openChatId = null
        }
    }

    // Contact-scoped draft key
    private val draftKey: String get() = "draft_$contactId"

    fun send() {
        // compareAndSet prevents concurrent sends
        if (!isSending.compareAndSet(false, true)) return
        try {
            val text = inputText.value.trim()
            // Whitespace-only input sends nothing and leaves the input as it is.
            if (text.isEmpty()) { isSending.set(false); return }
            onStoppedTyping()

            // Edit path.
            val editingMsg = _editingMessage.value
            // The edit path clears the input and the edit target first; reply, view-once and the
            // stored draft are left untouched.
            if (editingMsg != null) {
                inputText.value = ""
                _editingMessage.value = null
                viewModelScope.launch {
                    try {
                        if (isGroupThread()) {
                            messengerRepo.editGroupMessage(contactId, editingMsg.id, text)
                        } else {
                            messengerRepo.sendEdit(contactId, editingMsg.id, text)
                        }
                    } catch (e: Exception) {
                        Log.e("ChatViewModel", "edit failed", e)
                        _errorMessage.value = "Edit failed to send"
                    } finally {
                        isSending.set(false)
                    }
                }
                return
            }

            // Snapshot and clear the reply state before launching the coroutine.
            val replyTo = _replyingTo.value
            val selfDestruct = _selfDestructSecs.value
            val viewOnce = _viewOnceArmed.value
            _viewOnceArmed.value = false

            inputText.value = ""
            draftPrefs()?.edit()?.remove(draftKey)?.apply()
            _replyingTo.value = null  // clear NOW, not after the suspend point

            viewModelScope.launch {
                try {
                    if (isGroup) {
                        messengerRepo.sendGroupMessage(
                            groupId = contactId,
                            text = text,
                            replyToMessageId = replyTo?.id,
                            replyToContent = replyTo?.content,
                            replyToSenderName = replyTo?.let { if (it.isMe) "You" else (it.senderName ?: _contactName.value) }
                        )
                    } else {
                        // Self-destruct and view-once are passed only on this direct path; the
                        // group call above does not take them.
                        messengerRepo.sendMessage(
                            recipientId = contactId,
                            content = text,
                            selfDestructDurationSeconds = selfDestruct,
                            replyToMessageId = replyTo?.id,
                            replyToContent = replyTo?.content,
                            replyToSenderName = if (replyTo?.isMe == true) "You" else _contactName.value,
                            viewOnce = viewOnce
                        )
                    }
                } catch (e: PeerIdentityChangedException) {
                    // The same values as the failed send are stored so the message can be resent
                    // unchanged after the new key is confirmed.
                    _pendingKeyChange.value = PendingKeyChange(
                        contactId = e.contactId, newPublicKey = e.newPublicKey,
                        text = text, selfDestructDurationSeconds = selfDestruct,
                        replyToMessageId = replyTo?.id, replyToContent = replyTo?.content,
                        replyToSenderName = if (replyTo?.isMe == true) "You" else _contactName.value,
                        viewOnce = viewOnce
                    )
                } catch (e: Exception) {
                    Log.e("ChatViewModel", "send failed", e)
                    _errorMessage.value = "Message failed to send"
                } finally {
                    isSending.set(false)
                }
            }
        } catch (e: Exception) {
            isSending.set(false)
            throw e
        }
    }

    fun sendFile(uri: android.net.Uri, name: String, size: Long, mime: String, asFile: Boolean = false) {
        // Snapshot the view-once state before leaving the main thread
        val viewOnce = _viewOnceArmed.value
        _viewOnceArmed.value = false

        // Send on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Generate a video thumbnail before sending.
                var videoThumbB64: String? = null
                // Only video MIME types get a thumbnail; if extraction fails it returns null and
                // the file is still sent without one.
                if (mime.startsWith("video/")) {
                    videoThumbB64 = extractVideoThumbnailBase64(uri)
                }

                messengerRepo.sendFile(
                    recipientId = contactId,
                    fileUri = uri.toString(),
                    fileName = name,
                    fileSize = size,
                    fileType = mime,
                    caption = null,
                    displayAsFile = asFile,
                    viewOnce = viewOnce,
                    videoThumbnailBase64 = videoThumbB64
                )
            } catch (e: PeerIdentityChangedException) {
                _pendingKeyChange.value = PendingKeyChange(
                    contactId = e.contactId, newPublicKey = e.newPublicKey,
                    text = name,
                    selfDestructDurationSeconds = null,
                    replyToMessageId = null, replyToContent = null,
                    replyToSenderName = "You",
                    viewOnce = viewOnce
                )
            } catch (e: Exception) {
                // File failures are only logged, so the UI gets no error message for them.
                Log.e("ChatViewModel", "File send failed", e)
            }
        }
    }

    /**
     * Extract a thumbnail from a video URI and return it as base64.
     * Uses MediaMetadataRetriever to grab the first frame.
     */
    internal fun extractVideoThumbnailBase64(uri: Uri): String? {
        val retriever = android.media.MediaMetadataRetriever()
        return try {
            retriever.setDataSource(appContext, uri)
            // With time 0 and OPTION_CLOSEST_SYNC, the retriever returns the sync frame nearest
            // the start; a null frame returns null, and the outer finally still releases the
            // retriever.
            val bitmap = retriever.getFrameAtTime(
                0, // first frame (microseconds)
                android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC
            ) ?: return null
            // Each attempt runs only if the previous one returned null, moving from 480 at quality
            // 60 down to 320 at quality 30; if all three return null, the result is null.
            try {
                // Try progressively more aggressive compression.
                compressThumb(bitmap, 480, 60)
                    ?: compressThumb(bitmap, 480, 40)
                    ?: compressThumb(bitmap, 320, 30)
            } finally {
                // The bitmap is recycled only after every compression attempt has finished with
                // it.
                bitmap.recycle()
            }
        } catch (e: Exception) {
            Log.w("ChatViewModel", "Video thumb extract failed: ${e.message}")
            null
        } finally {
            // Errors from release are swallowed so they cannot replace the thumbnail result or the
            // null from the catch block.
            try { retriever.release() } catch (_: Exception) { }
        }
    }

}
