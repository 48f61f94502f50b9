/*
 * Backs a single chat screen by exposing its per-contact state as StateFlows and forwarding user
 * actions to the repositories and the signaling socket. Most flows, and contactId, are lateinit,
 * so they must be assigned before any method here runs; reading one earlier throws
 * UninitializedPropertyAccessException. Failed sends reach the UI through errorMessage and
 * pendingKeyChange, which the UI resolves with clearError, dismissKeyChange or
 * confirmKeyChangeAndResend. Typing signals, in-chat search and voice recording each keep small
 * local state: a timestamp, an index and a timer job.
 */
package io.sybera.qwing.ui.screens.chats

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.data.repository.ContactRepository
import io.sybera.qwing.data.repository.MessengerRepository
import io.sybera.qwing.data.repository.MyProfileRepository
import io.sybera.qwing.data.repository.OnlineStatusRepository
import io.sybera.qwing.data.repository.PeerIdentityChangedException
import io.sybera.qwing.data.repository.PrivacyRepository
import io.sybera.qwing.data.repository.WalletRepository
import io.sybera.qwing.ui.components.QwingChatBackgroundStyle
import io.sybera.qwing.util.VoiceRecorder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject

/**
 * Takes the application Context rather than an Activity one, so the lazily built draft key and
 * encrypted preferences never hold on to a screen.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val messengerRepo: MessengerRepository,
    private val contactRepo: ContactRepository,
    private val myProfileRepo: MyProfileRepository,
    private val onlineStatus: OnlineStatusRepository,
    private val walletRepo: WalletRepository,
    private val cashuWalletRepo: io.sybera.qwing.data.repository.CashuWalletRepository,
    private val backupManager: io.sybera.qwing.data.backup.BackupManager,
    private val privacyRepo: PrivacyRepository,
    private val signaling: SignalingSocket,
    private val securePrefs: SecurePrefs,
) : ViewModel() {

    /**
     * Read once at construction, so a later change to the wallet setting is not seen by this
     * instance.
     */
    val walletEnabled: Boolean = walletRepo.isWalletEnabled
    /**
     * Every repository, preference and signaling call below is keyed by this id.
     */
    lateinit var contactId: String
        private set
    var isGroup: Boolean = false
        private set
    lateinit var groupMemberNames: StateFlow<Map<String, String>>
        private set

    lateinit var messages: StateFlow<List<MessageUi>>
        private set
    lateinit var sharedPhotos: StateFlow<List<MessageUi>>
        private set
    lateinit var sharedFiles: StateFlow<List<MessageUi>>
        private set
    lateinit var sharedLinks: StateFlow<List<SharedLink>>
        private set
    lateinit var contactName: StateFlow<String>
        private set
    lateinit var contactAvatarEmoji: StateFlow<String>
        private set
    lateinit var contactAvatarColor: StateFlow<String>
        private set
    lateinit var contactAvatarUrl: StateFlow<String>
        private set
    lateinit var isOnline: StateFlow<Boolean>
        private set
    /**
     * Exposed as a MutableStateFlow so the input field can write to it directly.
     */
    lateinit var inputText: MutableStateFlow<String>
        private set

    /** Error message to show to the user, null = no error. */
    private lateinit var _errorMessage: MutableStateFlow<String?>
    /**
     * Set when confirmKeyChangeAndResend fails for any reason other than an identity change, and
     * reset to null by clearError.
     */
    lateinit var errorMessage: StateFlow<String?>
        private set

    /**
     * Pending key-change: non-null when the contact's key changed and we are waiting
     * for the user to confirm before re-sending. Null = no key change pending.
     */
    private val _pendingKeyChange = MutableStateFlow<PendingKeyChange?>(null)
    /**
     * Unlike most flows here, this one is created eagerly, so it can be read before the lateinit
     * setup.
     */
    val pendingKeyChange: StateFlow<PendingKeyChange?> = _pendingKeyChange.asStateFlow()

    lateinit var networkError: StateFlow<Boolean>
        private set

    /** Screenshot-blocking flag sent by the contact. */
    lateinit var contactScreenshotBlocking: StateFlow<Boolean>
        private set

    /** True while the peer is actively typing in this chat. */
    lateinit var contactTyping: StateFlow<Boolean>
        private set

    /** Reflects the local screenshot-blocking preference. */
    val localScreenshotBlocking: Boolean get() = securePrefs.screenshotBlocking

    // Typing indicator throttle
    private var lastTypingSent = 0L

    /**
     * Sends "typing" at most once per 3000 ms, using a strict greater-than. With lastTypingSent 0,
     * a call at 10000 sends; a call at 12000 (diff 2000) is skipped; a call at 13001 sends again.
     */
    fun onTyping() {
        val now = System.currentTimeMillis()
        if (now - lastTypingSent > 3000) {
            lastTypingSent = now
            signaling.sendTyping(contactId, true)
        }
    }

    /**
     * Resetting the timestamp to 0 makes the next onTyping send immediately, instead of waiting
     * out the rest of the 3-second window.
     */
    fun onStoppedTyping() {
        signaling.sendTyping(contactId, false)
        lastTypingSent = 0L
    }

    /** True while in-chat search is visible. */
    private lateinit var _isSearching: MutableStateFlow<Boolean>
    lateinit var isSearching: StateFlow<Boolean>
        private set
    lateinit var searchQuery: MutableStateFlow<String>
        private set
    private lateinit var _searchResults: MutableStateFlow<List<MessageUi>>
    lateinit var searchResults: StateFlow<List<MessageUi>>
        private set
    /** Index into [_searchResults] that is currently highlighted. */
    private lateinit var _searchIndex: MutableStateFlow<Int>
    lateinit var searchIndex: StateFlow<Int>
        private set

    fun openSearch() { _isSearching.value = true }

    /**
     * Clears the query, results and index, so reopening search starts from an empty state.
     */
    fun closeSearch() {
        _isSearching.value = false
        searchQuery.value = ""
        _searchResults.value = emptyList()
        _searchIndex.value = 0
    }

    /**
     * The query is stored before the length check, so the field always shows what was typed.
     * Queries shorter than two characters clear the results without a repository call.
     */
    fun performSearch(query: String) {
        searchQuery.value = query
        if (query.length < 2) { _searchResults.value = emptyList(); return }
        viewModelScope.launch {
            val entities = messengerRepo.searchMessages(contactId, query)
            // Formats only the hour and minute in the device locale; results from different days
            // show no date.
            val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
            // Search results always have isViewOnce false and no self-destruct expiry, whatever
            // the stored message had.
            _searchResults.value = entities.map { m ->
                MessageUi(
                    id          = m.id,
                    text        = m.content,
                    time        = fmt.format(Date(m.timestamp)),
                    isMe        = m.isMe,
                    status      = m.status,
                    messageType = m.messageType,
                    isViewOnce  = false,
                    selfDestructExpiresAt = null,
                )
            }
            // Each new result set starts with its first match highlighted.
            _searchIndex.value = 0
        }
    }

    fun nextSearchResult() {
        val count = _searchResults.value.size
        // Wraps forward: with 3 results, index 2 moves to 0. With no results the index stays
        // unchanged.
        if (count > 0) _searchIndex.value = (_searchIndex.value + 1) % count
    }

    fun prevSearchResult() {
        val count = _searchResults.value.size
        // Adding count before the modulo keeps the value non-negative: at index 0 with 3 results,
        // (0 - 1 + 3) % 3 = 2.
        if (count > 0) _searchIndex.value = (_searchIndex.value - 1 + count) % count
    }

    lateinit var mediaCounts: StateFlow<MessengerRepository.MediaCounts>
        private set

    /** Message currently being replied to. */
    lateinit var replyingTo: StateFlow<MessageUi?>
        private set
    /** Message currently being edited. */
    lateinit var editingMessage: StateFlow<MessageUi?>
        private set
    lateinit var selfDestructSecs: StateFlow<Int?>
        private set
    lateinit var viewOnceArmed: StateFlow<Boolean>
        private set
    /** Whether notifications for this contact are muted. */
    lateinit var isMuted: StateFlow<Boolean>
        private set
    /** Whether this contact is currently blocked. */
    lateinit var isBlocked: StateFlow<Boolean>
        private set

    /** Per-contact chat background override. Empty = inherit global. */
    private lateinit var _chatBackgroundOverride: MutableStateFlow<String>
    lateinit var chatBackgroundOverride: StateFlow<String>
        private set

    /**
     * Resolved wallpaper style for THIS contact. Reads the override if
     * set, falls back to the global chat-background style preference.
     */
    lateinit var resolvedChatBackgroundStyle: StateFlow<QwingChatBackgroundStyle>
        private set

    /**
     * A non-empty per-contact override wins; an empty string falls back to the global preference
     * read at call time.
     */
    private fun resolveChatBackgroundStyle(override: String): QwingChatBackgroundStyle =
        if (override.isNotEmpty()) QwingChatBackgroundStyle.fromId(override)
        else QwingChatBackgroundStyle.fromId(securePrefs.chatBackgroundStyle)

    /** Master key for the encrypted chat-draft preferences. */
    private val draftMasterKey: MasterKey by lazy {
        // Built lazily, on the first draftPrefs call, with the AES256_GCM key scheme.
        MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    }

    // Recreates the draft store if it cannot be opened; null if that fails as well.
    private fun draftPrefs(): SharedPreferences? {
        // A local function, so the first attempt and the retry open the store with identical
        // arguments.
        fun build() = EncryptedSharedPreferences.create(
            appContext, "qwing_chat_drafts", draftMasterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        // If opening fails, the preference file is deleted and opened again, which discards every
        // stored draft. If the retry also fails, the result is null, so callers must handle null.
        return try {
            build()
        } catch (_: Exception) {
            try { appContext.deleteSharedPreferences("qwing_chat_drafts") } catch (_: Exception) {}
            try { build() } catch (_: Exception) { null }
        }
    }

    fun clearError() { _errorMessage.value = null }

    /** Discard the pending key-change without sending. */
    fun dismissKeyChange() { _pendingKeyChange.value = null }

    /**
     * User confirmed they trust the new key. Acknowledges the change, then
     * re-sends the message that previously threw [PeerIdentityChangedException].
     */
    fun confirmKeyChangeAndResend() {
        // Returns silently when nothing is pending.
        val pending = _pendingKeyChange.value ?: return
        // Cleared before the coroutine starts, so the alert closes at once and a repeated confirm
        // finds nothing to resend.
        _pendingKeyChange.value = null
        viewModelScope.launch {
            try {
                // The acknowledgment runs before the resend. If the send still reports a changed
                // identity, the catch below shows a new alert.
                messengerRepo.acknowledgePeerIdentityChange(pending.contactId, pending.newPublicKey)
                messengerRepo.sendMessage(
                    contactId = pending.contactId,
                    content = pending.text,
                    selfDestructSecs = pending.selfDestructSecs,
                    replyToId = pending.replyToId,
                    replyToText = pending.replyToText,
                    replyToSender = pending.replyToSender,
                    viewOnce = pending.viewOnce,
                )
            } catch (e: PeerIdentityChangedException) {
                // Another key change detected between confirm and resend — show next alert
                _pendingKeyChange.value = pending.copy(newPublicKey = e.newPublicKey)
            } catch (e: Exception) {
                // Any other failure becomes one generic message. The pending entry was already
                // cleared, so the message is not retried automatically.
                _errorMessage.value = "Message failed to send"
            }
        }
    }

    /**
     * Updates the visible flow first, then persists the value for this contact. An empty value
     * means "inherit the global style".
     */
    fun setChatBackgroundOverride(value: String) {
        _chatBackgroundOverride.value = value
        securePrefs.setChatBackgroundOverride(contactId, value)
    }

    /** Global chat background style, ignoring the per-contact override. */
    fun globalChatBackgroundStyle(): QwingChatBackgroundStyle =
        QwingChatBackgroundStyle.fromId(securePrefs.chatBackgroundStyle)

    // ── Voice recording ───────────────────────────────────────────────────────

    private lateinit var voiceRecorder: VoiceRecorder
    private lateinit var _isRecording: MutableStateFlow<Boolean>
    lateinit var isRecording: StateFlow<Boolean>
        private set
    private lateinit var _recordingDuration: MutableStateFlow<Long>
    lateinit var recordingDuration: StateFlow<Long>
        private set
    /**
     * Holds the polling coroutine so that it can be cancelled when recording ends.
     */
    private var recordingTimerJob: Job? = null

    /**
     * If voiceRecorder.start throws, isRecording stays false and no timer is launched. The failure
     * is only logged and never shown to the user.
     */
    fun startRecording() {
        try {
            voiceRecorder.start()
            _isRecording.value = true
            recordingTimerJob = viewModelScope.launch {
                while (isActive) {
                    // Polls the recorder every 100 ms until the job is cancelled or viewModelScope
                    // is cleared, copying its duration value as-is.
                    _recordingDuration.value = voiceRecorder.duration
                    delay(100L)
                }
            }
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Recording failed: ${e.message}")
        }
    }

}
