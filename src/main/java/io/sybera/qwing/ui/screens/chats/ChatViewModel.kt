/*
 * Backs the chat screen for one conversation, chosen by the contactId and isGroup arguments that
 * are read once from the saved state at construction. Repository flows of messages, pinned
 * messages, shared photos, shared files and link messages are mapped to UI models and held as
 * eagerly started StateFlows in viewModelScope, so they stay live for the whole life of the view
 * model. Screen state such as search, reply, edit, self-destruct timer, view-once, mute, block and
 * background override is kept in private MutableStateFlows and exposed read-only. Search works
 * against the messages list that is loaded at query time; for groups, the history search runs
 * first and its hits are then resolved against that list.
 */
package io.sybera.qwing.ui.screens.chats

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.security.crypto.MasterKey
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.dao.ConversationDao
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.data.repository.ContactRepository
import io.sybera.qwing.data.repository.MessengerRepository
import io.sybera.qwing.data.repository.VaultRepository
import io.sybera.qwing.domain.model.VaultFile
import io.sybera.qwing.ui.components.QwingChatBackgroundStyle
import io.sybera.qwing.ui.theme.QwingTheme
import io.sybera.qwing.util.MediaCompressor
import io.sybera.qwing.util.VoiceRecorder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hilt supplies every constructor dependency, and savedStateHandle carries the navigation
 * arguments that are read into contactId and isGroup.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val messengerRepo: MessengerRepository,
    private val vaultRepo: VaultRepository,
    private val conversationDao: ConversationDao,
    private val contactRepo: ContactRepository,
    private val api: QwingApi,
    private val signaling: SignalingSocket,
    private val mediaCompressor: MediaCompressor,
    private val securePrefs: SecurePrefs,
    private val walletEnabled: Boolean,
    savedStateHandle: SavedStateHandle,
) : ViewModel() {

    companion object {
        private const val TAG = "ChatViewModel"
        /**
         * Six retry waits in milliseconds that grow from 2 to 30 seconds and hold at 30 for the
         * last two.
         */
        private val FILE_UPLOAD_RETRY_DELAYS_MS = longArrayOf(2_000L, 5_000L, 10_000L, 20_000L, 30_000L, 30_000L)
        private const val DRAFT_PREFS = "qwing_chat_drafts"
        private const val MAX_VIDEO_THUMB_BYTES = 30_000
        /**
         * Both formatters use the default device locale as it stands when the companion object is
         * first initialised.
         */
        private val TIME_FORMAT = SimpleDateFormat("HH:mm", Locale.getDefault())
        /** Single shared "MMMM d, yyyy" formatter. */
        private val DATE_SEPARATOR_FORMAT = SimpleDateFormat("MMMM d, yyyy", Locale.getDefault())
    }

    /**
     * Built lazily, so the AES256_GCM master key is only created when it is first accessed, not
     * when the view model is constructed.
     */
    private val draftMasterKey by lazy {
        MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    }
    /**
     * A missing argument gives an empty id, and every call keyed by contactId then receives "".
     */
    private val contactId: String = savedStateHandle.get<String>("contactId") ?: ""
    /**
     * A missing argument means the conversation is treated as one-to-one.
     */
    private val isGroup: Boolean = savedStateHandle.get<Boolean>("isGroup") ?: false
    /**
     * Holds the ids of messages whose media download failed. Removing an id that is not in the set
     * leaves it unchanged.
     */
    private val mediaDownloadFailures = MutableStateFlow<Set<String>>(emptySet())
    private val _groupMemberNames = MutableStateFlow<Map<String, String>>(emptyMap())
    val groupMemberNames: StateFlow<Map<String, String>> = _groupMemberNames
    private val _groupMemberAvatars = MutableStateFlow<Map<String, MessengerRepository.MemberAvatar>>(emptyMap())
    /** Avatars (emoji/color/photo URL) of the group's members, keyed by user id. */
    val groupMemberAvatars: StateFlow<Map<String, MessengerRepository.MemberAvatar>>
        get() = _groupMemberAvatars

    /** Resolved avatar for the 1:1 peer. */
    data class PeerAvatar(val emoji: String?, val color: String?, val url: String?)
    /**
     * Stays null until a peer avatar is published.
     */
    private val _peerAvatar = MutableStateFlow<PeerAvatar?>(null)
    val peerAvatar: StateFlow<PeerAvatar?>
        get() = _peerAvatar

    /**
     * Read from the repository on every access, not cached here.
     */
    val currentUserId: String get() = messengerRepo.currentUserId

    fun clearMediaDownloadFailure(messageId: String) {
        mediaDownloadFailures.update { it - messageId }
    }

    /**
     * Checks only the current snapshot of the failure set, so the result does not update by itself
     * when the set changes.
     */
    fun messageHasDownloadFailure(messageId: String): Boolean = messageId in mediaDownloadFailures.value

    /**
     * Eagerly starts collecting at construction, and the list is empty until the repository first
     * emits.
     */
    val messages: StateFlow<List<MessageUi>> =
        messengerRepo.messages
            .map { msgs -> msgs.map { it.toUi() } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Full-conversation media + link tabs powering the shared-content viewer.
    val sharedPhotos: StateFlow<List<MessageUi>> =
        messengerRepo.sharedPhotos
            .map { list -> list.map { it.toUi() } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val sharedFiles: StateFlow<List<MessageUi>> =
        messengerRepo.sharedFiles
            .map { list -> list.map { it.toUi() } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** Distinct http(s) URLs scraped from the conversation's messages. */
    val sharedLinks: StateFlow<List<SharedLink>> = run {
        // Matches http or https followed by a run of characters that excludes whitespace, angle
        // brackets, quotes and a closing parenthesis. A URL written inside "(...)" therefore stops
        // before the closer.
        val urlRe = Regex("https?://[^\\s<>\"')]+")
        // A todos safelink is list content, not a shared link — strip it before scanning.
        val todosRe = Regex("\\{\\{todos:[A-Za-z0-9_-]+\\}\\}")
        messengerRepo.linkMessages
            .map { list ->
                // Dates are formatted off the main thread and once per distinct link.
                withContext(Dispatchers.Default) {
                    // A fresh formatter is made for each emission, so concurrent mapping runs
                    // never share one.
                    val fmt = SimpleDateFormat("MMM d", Locale.getDefault())
                    // Removes duplicates across the whole list: only the first occurrence in list
                    // order is kept, with that message's date. For example, the same URL in
                    // messages from May 3 and May 9, in that order, yields one entry dated "May
                    // 3".
                    val seen = HashSet<String>()
                    val out = ArrayList<SharedLink>(list.size)
                    for (m in list) {
                        // Each token is replaced with a space rather than nothing, so the text on
                        // either side cannot join into one URL match.
                        val clean = m.body.replace(todosRe, " ")
                        for (mt in urlRe.findAll(clean)) {
                            if (!seen.add(mt.value)) continue
                            // createdAt is passed to java.util.Date, so it is read as epoch
                            // milliseconds.
                            out.add(SharedLink(url = mt.value, date = fmt.format(java.util.Date(m.createdAt))))
                        }
                    }
                    out
                }
            }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    }

    private val _contactName = MutableStateFlow("")
    val contactName: StateFlow<String> = _contactName
    private val _contactAvatarEmoji = MutableStateFlow("")
    val contactAvatarEmoji: StateFlow<String> = _contactAvatarEmoji
    private val _contactAvatarColor = MutableStateFlow("")
    val contactAvatarColor: StateFlow<String> = _contactAvatarColor
    private val _contactAvatarUrl = MutableStateFlow("")
    val contactAvatarUrl: StateFlow<String> = _contactAvatarUrl
    private val _isOnline = MutableStateFlow(false)
    val isOnline: StateFlow<Boolean> = _isOnline

    private val inputText = MutableStateFlow("")

    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage

    private val _pendingKeyChange = MutableStateFlow<PendingKeyChange?>(null)
    val pendingKeyChange: StateFlow<PendingKeyChange?> = _pendingKeyChange

    private val _networkError = MutableStateFlow(false)
    private val isSending = AtomicBoolean(false)
    val networkError: StateFlow<Boolean> = _networkError

    private val _contactScreenshotBlocking = MutableStateFlow(false)
    val contactScreenshotBlocking: StateFlow<Boolean> = _contactScreenshotBlocking

    private val _contactTyping = MutableStateFlow(false)
    val contactTyping: StateFlow<Boolean> = _contactTyping
    private var typingJob: Job? = null
    private var lastTypingSent = 0L

    // ── Chat search ───────────────────────────────────────────────
    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching
    private val searchQuery = MutableStateFlow("")
    private val _searchResults = MutableStateFlow<List<MessageUi>>(emptyList())
    val searchResults: StateFlow<List<MessageUi>> = _searchResults
    private val _searchIndex = MutableStateFlow(0)
    val searchIndex: StateFlow<Int> = _searchIndex

    fun startSearch() { _isSearching.value = true }

    /**
     * The raw query is stored before trimming, because the launched coroutines compare against the
     * trimmed latest value to detect stale work.
     */
    fun setSearchQuery(q: String) {
        searchQuery.value = q
        val query = q.trim()
        // A blank or whitespace-only query clears the results synchronously, and no coroutine is
        // launched.
        if (query.isEmpty()) { _searchResults.value = emptyList(); _searchIndex.value = 0; return }
        if (isGroup) {
            // Group bodies are stored encrypted, so search the decrypted group history
            // via the repository, then resolve results against the loaded `messages` list
            // for jumps. Debounced so a burst of keystrokes triggers one scan.
            viewModelScope.launch {
                // Each keystroke launches its own coroutine. After 250 ms, only the one whose
                // query still matches the latest goes on. For example, typing "a" then "ab"
                // quickly makes the "a" coroutine see "ab" and exit.
                delay(250)
                if (searchQuery.value.trim() != query) return@launch
                // asReversed gives a reversed view without copying, which turns the history order
                // into newest-first.
                val hits = searchGroupHistory(query).asReversed()  // results stay newest-first
                // The query is checked again because it may have changed while the history search
                // was suspended.
                if (searchQuery.value.trim() != query) return@launch
                val loaded = messages.value
                // A hit matches a loaded message by either messageId or id. Hits that are not in
                // the loaded list are dropped, so results never reach beyond the loaded messages.
                _searchResults.value = hits.mapNotNull { h -> loaded.find { it.messageId == h.messageId || it.id == h.messageId } }
                _searchIndex.value = 0
            }
        } else {
            // Filter + sort off the Main thread, then publish the results.
            viewModelScope.launch {
                val hits = withContext(Dispatchers.Default) {
                    // Uses a case-insensitive substring match on the body, sorted newest-first by
                    // rawTimestamp. There is no debounce here, so every keystroke scans the loaded
                    // list.
                    messages.value.filter { it.body.contains(query, ignoreCase = true) }
                        .sortedByDescending { it.rawTimestamp }
                }
                // Results from a query that has since been replaced are discarded instead of
                // overwriting newer ones.
                if (searchQuery.value.trim() != query) return@launch
                _searchResults.value = hits
                _searchIndex.value = 0
            }
        }
    }

    // Step to the next older match (wraps) / the newer one. The caller scrolls to
    // `searchResults[searchIndex]` — results are newest-first, so prev = newer.
    fun searchNext() { val size = _searchResults.value.size; if (size > 0) _searchIndex.value = (_searchIndex.value + 1) % size }
    /**
     * Adding size before the modulo keeps the index non-negative. With 3 results at index 0, (0 -
     * 1 + 3) % 3 = 2, which wraps to the oldest match.
     */
    fun searchPrev() { val size = _searchResults.value.size; if (size > 0) _searchIndex.value = (_searchIndex.value - 1 + size) % size }
    /**
     * Resets all search state at once, so a later startSearch begins with no results and index 0.
     */
    fun closeSearch() { _isSearching.value = false; searchQuery.value = ""; _searchResults.value = emptyList(); _searchIndex.value = 0 }

    private val _mediaCounts = MutableStateFlow(MessengerRepository.MediaCounts())
    val mediaCounts: StateFlow<MessengerRepository.MediaCounts> = _mediaCounts

    fun loadSharedMedia() {
        viewModelScope.launch {
            // Fetches the counts once per call; they do not update as new messages arrive.
            _mediaCounts.value = messengerRepo.mediaCounts(contactId)
        }
    }

    private val _replyingTo = MutableStateFlow<MessageUi?>(null)
    val replyingTo: StateFlow<MessageUi?> = _replyingTo

    private val _editingMessage = MutableStateFlow<MessageUi?>(null)
    val editingMessage: StateFlow<MessageUi?> = _editingMessage

    // Disappearing-message timer for the next send (seconds, 0 = off).
    private val _selfDestructSecs = MutableStateFlow(0)
    val selfDestructSecs: StateFlow<Int> = _selfDestructSecs
    /**
     * Stores any value as given; the value is not checked here.
     */
    fun setSelfDestructSecs(secs: Int) { _selfDestructSecs.value = secs }
    // Arms view-once for the next send.
    private val _viewOnceArmed = MutableStateFlow(false)
    val viewOnceArmed: StateFlow<Boolean> = _viewOnceArmed
    fun setViewOnceArmed(armed: Boolean) { _viewOnceArmed.value = armed }

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted

    // Block state for the 1:1 peer.
    private val _isBlocked = MutableStateFlow(false)
    val isBlocked: StateFlow<Boolean> = _isBlocked

    // Background override for the chat. "" = no override — falls back to the
    // global chat background preset.
    private val _chatBackgroundOverride = MutableStateFlow(
        appContext.getSharedPreferences("qwing_security", Context.MODE_PRIVATE)
            .getString("chat_bg_override", "") ?: ""
    )
    /**
     * The initial value is read synchronously in the constructor from a single "chat_bg_override"
     * key. That key is not keyed by contactId, so every chat reads the same override.
     */
    val chatBackgroundOverride: StateFlow<String> = _chatBackgroundOverride

    /** The chat's effective background style: the override if set,
     *  otherwise the global preset. */
    val resolvedChatBackgroundStyle: StateFlow<QwingChatBackgroundStyle> =
        _chatBackgroundOverride
            .map { override ->
                override.takeIf { it.isNotEmpty() }
                    ?.let(QwingChatBackgroundStyle::fromId)
                    ?: QwingTheme.defaultChatBackgroundStyle
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, QwingTheme.defaultChatBackgroundStyle)

    /**
     * The flow is updated first so the UI reacts at once, and apply() writes to the preferences
     * asynchronously. The same single key is written, so the change reaches every chat.
     */
    fun setChatBackgroundOverride(styleId: String) {
        _chatBackgroundOverride.value = styleId
        appContext.getSharedPreferences("qwing_security", Context.MODE_PRIVATE)
            .edit().putString("chat_bg_override", styleId).apply()
    }


    // ── Voice recording ───────────────────────────────────────────
    private val voiceRecorder = VoiceRecorder()
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording
    private val _recordingDuration = MutableStateFlow(0L)
    val recordingDuration: StateFlow<Long> = _recordingDuration
    /**
     * Kept so the timer that updates recordingDuration can be cancelled when recording stops.
     */
    private var recordingTimerJob: kotlinx.coroutines.Job? = null

    // ── Vault picker ──────────────────────────────────────────────
    private val _vaultFiles = MutableStateFlow<List<VaultFile>>(emptyList())
    val vaultFiles: StateFlow<List<VaultFile>> = _vaultFiles
    private val _vaultLoading = MutableStateFlow(false)
    val vaultLoading: StateFlow<Boolean> = _vaultLoading

    /**
     * Like messages, collected eagerly; the list is empty until the repository emits.
     */
    val pinnedMessages: StateFlow<List<MessageUi>> =
        messengerRepo.pinnedMessages
            .map { msgs -> msgs.map { it.toUi() } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── Forward ───────────────────────────────────────────────────
    private val _forwardingMessage = MutableStateFlow<MessageUi?>(null)
    val forwardingMessage: StateFlow<MessageUi?> = _forwardingMessage

    // ── File download ─────────────────────────────────────────────
    private val downloadingIds = mutableSetOf<String>()

    /**
     * Describes a peer whose public key has changed, carrying the raw key bytes together with
     * their hex form.
     */
    data class PendingKeyChange(
        val peerName: String,
        val peerAvatarEmoji: String,
        val peerAvatarColor: String?,
        val peerAvatarUrl: String?,
        val peerPublicKey: ByteArray,
        val peerPublicKeyHex: String
    ) {
        // Equality and hashing use only peerPublicKeyHex, so two instances with the same hex are
        // equal even when the names or key bytes differ. Because StateFlow skips values equal to
        // the current one, setting a change with the same hex does not emit again.
        override fun equals(other: Any?): Boolean = this === other || (other is PendingKeyChange && peerPublicKeyHex == other.peerPublicKeyHex)
        override fun hashCode(): Int = peerPublicKeyHex.hashCode()
    }

    /** Pre-formatted shared link for the Shared → Links tab. */
    data class SharedLink(val url: String, val date: String)

}
