/*
 * Backs one conversation screen and exposes its state to the UI as StateFlows, all keyed by the
 * contactId navigation argument, which is fixed for the life of the view model. The repository's
 * message flow is combined with download failures, group member names and avatars, and the peer
 * avatar, then mapped to UI messages on the Default dispatcher. The shared photos, files and links
 * flows are derived from that mapped list. The init block stores the open chat, restores the
 * draft, loads the conversation settings, then branches: group chats resolve member names and
 * avatars, while one-to-one chats observe contact info, online, blocked and media counts plus
 * signaling events. A polling loop then fetches pending messages every three seconds for as long
 * as the view model lives.
 */
package io.sybera.qwing.ui.screens.chats

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.dao.ConversationDao
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.data.repository.ContactRepository
import io.sybera.qwing.data.repository.MessengerRepository
import io.sybera.qwing.data.repository.PeerIdentityChangedException
import io.sybera.qwing.data.repository.VaultRepository
import io.sybera.qwing.data.repository.WalletRepository
import io.sybera.qwing.domain.model.Contact
import io.sybera.qwing.domain.model.Message
import io.sybera.qwing.domain.model.MessageStatus
import io.sybera.qwing.domain.model.MessageType
import io.sybera.qwing.domain.model.VaultFile
import io.sybera.qwing.ui.components.QwingChatBackgroundStyle
import io.sybera.qwing.ui.theme.QwingTheme
import io.sybera.qwing.util.MediaCompressor
import io.sybera.qwing.util.VoiceRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Aggregated snapshot of everything the chat screen renders; every field has a default, so
 * ChatUiState() is a valid empty screen titled "Chat" with no messages, no banners and no active
 * search.
 */
data class ChatUiState(
    val contactName: String = "Chat",
    val messages: List<MessageUi> = emptyList(),
    val canLoadOlder: Boolean = false,
    val inputText: String = "",
    val isSending: Boolean = false,
    val errorMessage: String? = null,
    val searchQuery: String = "",
    val searchMatchIds: List<String> = emptyList(),
    val searchMatchCursor: Int = 0,
    // In-chat search: ids of messages matching the query (oldest-to-newest).
    // [searchMatchCursor] is the position "of N" in the navigator —
    // 0 when no matches yet / closed.
    val replyingTo: MessageUi? = null,
    // Non-null while the user is editing a message in place. Mutually
    // exclusive with [replyingTo] — the input bar shows one banner
    // at a time.
    val editingMessage: MessageUi? = null,
    val selfDestructSecs: Int? = null,
    // Disappearing-message timer for outgoing messages. Null = off.
    val viewOnceArmed: Boolean = false,
    // Outgoing messages get tagged view-once if armed at send time.
    val pinnedMessages: List<MessageUi> = emptyList(),
    // Subset of [messages] with pinned=true, oldest-first. Drives
    // the sticky banner at the top of the chat.
    val forwardingMessage: MessageUi? = null,
    // Non-null while the user is picking a target conversation to forward
    // this message to. The Chat screen pops a contact picker.
)

/**
 * Holds a peer's display name together with a timestamp rendered as an ISO-style string.
 */
internal data class ContinuePrompt(
    val peerDisplayName: String,
    val lastOutgoingIso: String,
)

/**
 * Hilt supplies the SavedStateHandle that carries the navigation arguments read below ("contactId"
 * and "openSearch"). Every coroutine started here runs in viewModelScope and is cancelled when the
 * view model is cleared.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    @ApplicationContext private val appContext: Context,
    internal val messengerRepo: MessengerRepository,
    internal val vaultRepo: VaultRepository,
    private val conversationDao: ConversationDao,
    internal val contactRepo: ContactRepository,
    private val api: QwingApi,
    private val signaling: SignalingSocket,
    internal val mediaCompressor: MediaCompressor,
    private val securePrefs: SecurePrefs,
) : ViewModel() {

    companion object {
        private const val TAG = "ChatViewModel"
        private const val DRAFT_PREFS = "qwing_chat_drafts"
        private const val MAX_VIDEO_THUMB_BYTES = 30_000
        /**
         * Both formatters use the default device locale as it stands when the companion object is
         * first initialised.
         */
        internal val TIME_FORMAT = SimpleDateFormat("HH:mm", Locale.getDefault())
        /**
         * Built once, when the companion initialises, with the default locale at that time. The
         * pattern gives an abbreviated month name, an unpadded day and a four-digit year.
         */
        private val DATE_SEPARATOR_FORMAT = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
        private const val POLL_MS = 5_000L

        /** Backoff delays between file upload retries. */
        private val FILE_UPLOAD_RETRY_DELAYS_MS = longArrayOf(500L, 1_000L, 2_000L)
    }

    // Read once when the view model is created.
    val walletEnabled: Boolean = securePrefs.walletEnabled

    // ── Draft storage ────────────────────────────────────────────────────

    private val draftMasterKey by lazy { try { MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).setRequestStrongBoxBacked(true).build() } catch (_: Exception) { MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build() } }

    /**
     * Falls back to an empty string when the argument is absent. Every flow, DAO lookup and prefs
     * key below is keyed on this value.
     */
    val contactId: String = savedStateHandle.get<String>("contactId") ?: ""
    /**
     * Computed once at construction, and it decides which branch of init runs, so a chat never
     * switches between group and one-to-one handling.
     */
    val isGroup: Boolean = messengerRepo.isGroupId(contactId)

    /**
     * Read only as an input to the messages combine, so any change here re-maps the whole message
     * list.
     */
    private val mediaDownloadFailures = MutableStateFlow<Set<String>>(emptySet())

    // Group member IDs → display names, resolved from contacts
    internal val _groupMemberNames = MutableStateFlow<Map<String, String>>(emptyMap())
    val groupMemberNames: StateFlow<Map<String, String>> = _groupMemberNames.asStateFlow()

    // Group member avatars: senderId → MemberAvatar(emoji, color, url)
    internal val _groupMemberAvatars = MutableStateFlow<Map<String, MessengerRepository.MemberAvatar>>(emptyMap())

    // P2P avatar (emoji + color + url), refreshed from the contact.
    internal val _peerAvatar = MutableStateFlow(PeerAvatar(null, null, null))

    /** Messages mapped to UI state together with download failures, member names and avatars. */
    val messages: StateFlow<List<MessageUi>> = combine(
        messengerRepo.getMessages(contactId),
        mediaDownloadFailures,
        _groupMemberNames,
        _groupMemberAvatars,
        _peerAvatar,
    ) { list, failures, names, avatars, peerAvatar ->
        list.toUiMessages(failures, names, avatars, peerAvatar)
        // Default, not IO, because the mapping is CPU work.
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Derived from [messages]: image and video attachments, newest first. */
    val sharedPhotos: StateFlow<List<MessageUi>> = SharedPhotosFlow(messages)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Derived from [messages]: other file attachments, newest first. */
    val sharedFiles: StateFlow<List<MessageUi>> = SharedFilesFlow(messages)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Derived from [messages]: extracts URLs from plain-text messages. */
    val sharedLinks: StateFlow<List<ChatViewModel.SharedLink>> = SharedLinksFlow(messages)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Shows "Contact" until the contact observer emits, and returns to "Contact" whenever this id
     * is absent from the contact list.
     */
    internal val _contactName = MutableStateFlow("Contact")
    val contactName: StateFlow<String> = _contactName.asStateFlow()

    /**
     * This field and the avatar colour and URL fields stay null until the one-to-one contact
     * observer in init fills them; group chats never set them.
     */
    internal val _contactAvatarEmoji = MutableStateFlow<String?>(null)
    val contactAvatarEmoji: StateFlow<String?> = _contactAvatarEmoji.asStateFlow()

    internal val _contactAvatarColor = MutableStateFlow<String?>(null)
    val contactAvatarColor: StateFlow<String?> = _contactAvatarColor.asStateFlow()

    internal val _contactAvatarUrl = MutableStateFlow<String?>(null)
    val contactAvatarUrl: StateFlow<String?> = _contactAvatarUrl.asStateFlow()

    /**
     * Loaded once in init for one-to-one chats and not refreshed afterwards; it stays false for
     * groups or when the lookup throws.
     */
    private val _isOnline = MutableStateFlow(false)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    /**
     * Holds the composer text, which the input bar writes, and is seeded in init from a saved
     * draft when one exists.
     */
    val inputText = MutableStateFlow("")
    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Safety number change warning
    private val _pendingKeyChange = MutableStateFlow<PendingKeyChange?>(null)
    val pendingKeyChange: StateFlow<PendingKeyChange?> = _pendingKeyChange.asStateFlow()

    /** True only after polling fails for 3+ consecutive cycles (~9 seconds). */
    private val _networkError = MutableStateFlow(false)
    /**
     * Written only by the polling loop in init, which clears it on the first successful fetch
     * after a failure.
     */
    val networkError: StateFlow<Boolean> = _networkError.asStateFlow()

    // Re-entrancy guard for sending.
    private val isSending = AtomicBoolean(false)

    /**
     * Set only by a SCREENSHOT signal whose sender is this contact.
     */
    internal val _contactScreenshotBlocking = MutableStateFlow(false)
    val contactScreenshotBlocking: StateFlow<Boolean> = _contactScreenshotBlocking.asStateFlow()
    /**
     * Becomes true on TYPING_START only if the repository allows typing display for this contact,
     * and becomes false on TYPING_STOP.
     */
    internal val _contactTyping = MutableStateFlow(false)
    val contactTyping: StateFlow<Boolean> = _contactTyping.asStateFlow()

    /**
     * Starts true only when the "openSearch" argument is the Boolean true; an absent or null
     * argument gives false.
     */
    private val _isSearching = MutableStateFlow(savedStateHandle.get<Boolean>("openSearch") == true)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()
    private val searchQuery = MutableStateFlow("")
    private val _searchResults = MutableStateFlow<List<MessageUi>>(emptyList())
    val searchResults: StateFlow<List<MessageUi>> = _searchResults.asStateFlow()
    private val _searchIndex = MutableStateFlow(0)
    val searchIndex: StateFlow<Int> = _searchIndex.asStateFlow()

    /**
     * Stays at zero for group chats, because the counts are loaded only in the one-to-one branch,
     * and it also stays at zero when loading throws.
     */
    private val _mediaCounts = MutableStateFlow(MessengerRepository.MediaCounts(0, 0, 0))
    val mediaCounts: StateFlow<MessengerRepository.MediaCounts> = _mediaCounts.asStateFlow()

    /**
     * This field and the editing field hold the message being replied to or edited, with null
     * meaning none.
     */
    private val _replyingTo = MutableStateFlow<MessageUi?>(null)
    val replyingTo: StateFlow<MessageUi?> = _replyingTo.asStateFlow()
    private val _editingMessage = MutableStateFlow<MessageUi?>(null)
    val editingMessage: StateFlow<MessageUi?> = _editingMessage.asStateFlow()
    // Disappearing messages — per-conversation self-destruct timer (null = OFF).
    internal val _selfDestructSecs = MutableStateFlow<Int?>(null)
    /**
     * Null means the timer is off. Init copies the stored per-conversation value here only if it
     * is still null when the DAO read returns.
     */
    val selfDestructSecs: StateFlow<Int?> = _selfDestructSecs.asStateFlow()
    // Per-send arming of view-once.
    private val _viewOnceArmed = MutableStateFlow(false)
    /**
     * Tracks whether view-once is armed for the next send.
     */
    val viewOnceArmed: StateFlow<Boolean> = _viewOnceArmed.asStateFlow()

    /**
     * Filled from the conversation entity in init, and false when no entity exists.
     */
    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    /**
     * Checked once against the local block state, and for one-to-one chats only, so group chats
     * always see false here.
     */
    internal val _isBlocked = MutableStateFlow(false)
    val isBlocked: StateFlow<Boolean> = _isBlocked.asStateFlow()

    /// Stored background override for this chat.
    private val _chatBackgroundOverride = MutableStateFlow(securePrefs.chatBackgroundOverride(contactId))
    /**
     * Starts from the stored override. The resolved style below is shared eagerly with an initial
     * value built from that same stored value, so the background is correct before the first
     * collector arrives.
     */
    val chatBackgroundOverride = _chatBackgroundOverride.asStateFlow()

    /// Resolved background style, updated whenever the override changes.
    val resolvedChatBackgroundStyle: StateFlow<QwingChatBackgroundStyle> =
        ChatBackgroundStyleFlow(_chatBackgroundOverride, this)
            .stateIn(viewModelScope, SharingStarted.Eagerly, resolveChatBackgroundStyle(securePrefs.chatBackgroundOverride(contactId)))

    /**
     * Built with the application context at construction, so it lives as long as the view model.
     */
    private val voiceRecorder = VoiceRecorder(appContext)
    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()
    private val _recordingDuration = MutableStateFlow(0L)
    val recordingDuration: StateFlow<Long> = _recordingDuration.asStateFlow()

    private val _vaultFiles = MutableStateFlow<List<VaultFile>>(emptyList())
    val vaultFiles: StateFlow<List<VaultFile>> = _vaultFiles.asStateFlow()
    private val _vaultLoading = MutableStateFlow(false)
    val vaultLoading: StateFlow<Boolean> = _vaultLoading.asStateFlow()

    /** Pinned messages observed from the DB, mapped to UI state. */
    val pinnedMessages: StateFlow<List<MessageUi>> =
        MessageMapFlow(messengerRepo.observePinnedMessages(contactId))
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Message forwarding
    private val _forwardingMessage = MutableStateFlow<MessageUi?>(null)
    val forwardingMessage: StateFlow<MessageUi?> = _forwardingMessage.asStateFlow()
    /**
     * Kotlin runs property initializers and init blocks in source order, so every flow above must
     * be declared before this block, which writes into several of them.
     */
    init {
        // Registers this chat as the open one before any loading starts.
        messengerRepo.openChatId = contactId
        // Restore any unsent draft for this conversation
        val saved = draftPrefs()?.getString(draftKey, null)
        // Only a non-empty saved draft replaces the composer text; otherwise it stays "".
        if (!saved.isNullOrEmpty()) inputText.value = saved

        // Load per-conversation disappearing-messages timer + mute flag from the Room entity.
        // The saved timer only applies if no timer is set yet.
        viewModelScope.launch {
            try {
                // Any exception here is swallowed, which leaves the defaults in place: timer off
                // and not muted.
                val entity = conversationDao.getById(contactId)
                // The null check means a timer set before this read resumes is not overwritten by
                // the stored default.
                entity?.defaultSelfDestructSecs?.let { saved ->
                    if (_selfDestructSecs.value == null) _selfDestructSecs.value = saved
                }
                _isMuted.value = entity?.isMuted ?: false
            } catch (_: Exception) {}
        }

        if (isGroup) {
            // Group chat: resolve member names + avatars from contacts
            viewModelScope.launch {
                // Collects for the whole lifetime of the view model; each contact-list emission
                // reloads the group's name, avatar and member names.
                messengerRepo.observeContacts().collect(GroupDetailCollector(this@ChatViewModel))
            }
        } else {
            // P2P chat: observe contact name and avatar
            viewModelScope.launch {
                // The try wraps the whole collection, so an exception ends the observation for
                // good and leaves the last values on screen.
                try {
                    messengerRepo.observeContacts().collect(ContactsCollector(this@ChatViewModel))
                } catch (e: Exception) {
                    Log.w("ChatViewModel", "Failed to observe contact info: ${e.message}")
                }
            }

            // P2P chat: load online status
            viewModelScope.launch {
                // A one-shot lookup that treats any exception as offline.
                _isOnline.value = try { messengerRepo.isOnline(contactId) } catch (_: Exception) { false }
            }

            // Check blocked status for P2P chats
            viewModelScope.launch {
                _isBlocked.value = contactRepo.isBlockedLocal(contactId)
            }

            // Load shared media counts
            viewModelScope.launch {
                // Any failure falls back to zero counts for all three kinds.
                _mediaCounts.value = try { messengerRepo.getMediaCounts(contactId) } catch (_: Exception) { MessengerRepository.MediaCounts(0, 0, 0) }
            }

            // Respond to contact screenshot and typing signals (P2P only)
            viewModelScope.launch {
                // Collects for the whole lifetime of the view model. Only typing and screenshot
                // events from this contact are acted on.
                signaling.events.collect(SignalCollector(this@ChatViewModel, viewModelScope))
            }
        }

        // Poll every 3 s; flag a network error after 3 consecutive failures.
        viewModelScope.launch {
            var failCount = 0
            while (isActive) {
                try {
                    messengerRepo.fetchPendingMessages()
                    // The counter resets only when it was non-zero, so a single success after two
                    // failures clears both the counter and the error flag.
                    if (failCount > 0) { failCount = 0; _networkError.value = false }
                } catch (_: Exception) {
                    // For example, failures at 0 s, 3 s and 6 s raise the count to 3, which sets
                    // the flag at the third attempt, about 6 s after the first failure.
                    failCount++
                    if (failCount >= 3) _networkError.value = true
                }
                // The wait follows both success and failure and counts from the end of each fetch,
                // so each cycle lasts the fetch time plus three seconds. The delay also ends the
                // loop once the scope is cancelled.
                delay(3_000)
            }
        }
    }

    /*
     * Search works against the messages list that is loaded at query time; for groups, the history
     * search runs first and its hits are then resolved against that list.
     */

    /** Avatars (emoji/color/photo URL) of the group's members, keyed by user id. */
    val groupMemberAvatars: StateFlow<Map<String, MessengerRepository.MemberAvatar>>
        get() = _groupMemberAvatars

    /** Resolved avatar for the 1:1 peer. */
    data class PeerAvatar(val emoji: String?, val color: String?, val url: String?)
    val peerAvatar: StateFlow<PeerAvatar?>
        get() = _peerAvatar

    /**
     * Read from the repository on every access, not cached here.
     */
    val currentUserId: String? get() = messengerRepo.getLocalUserId()

    fun clearMediaDownloadFailure(messageId: String) {
        mediaDownloadFailures.update { it - messageId }
    }

    /**
     * Checks only the current snapshot of the failure set, so the result does not update by itself
     * when the set changes.
     */
    fun messageHasDownloadFailure(messageId: String): Boolean = messageId in mediaDownloadFailures.value

    internal var typingJob: Job? = null

    // ── Chat search ───────────────────────────────────────────────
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
                val hits = messengerRepo.searchMessages(contactId, query).asReversed()  // results stay newest-first
                // The query is checked again because it may have changed while the history search
                // was suspended.
                if (searchQuery.value.trim() != query) return@launch
                val loaded = messages.value
                // A hit matches a loaded message by either messageId or id. Hits that are not in
                // the loaded list are dropped, so results never reach beyond the loaded messages.
                _searchResults.value = hits.mapNotNull { h -> loaded.find { it.id == h.id } }
                _searchIndex.value = 0
            }
        } else {
            // Filter + sort off the Main thread, then publish the results.
            viewModelScope.launch {
                val hits = withContext(Dispatchers.Default) {
                    // Uses a case-insensitive substring match on the body, sorted newest-first by
                    // rawTimestamp. There is no debounce here, so every keystroke scans the loaded
                    // list.
                    messages.value.filter { it.content.contains(query, ignoreCase = true) }
                        .sortedByDescending { it.timestampMillis }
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

    fun loadSharedMedia() {
        viewModelScope.launch {
            // Fetches the counts once per call; they do not update as new messages arrive.
            // A failure keeps the previous counts.
            try { _mediaCounts.value = messengerRepo.getMediaCounts(contactId) } catch (_: Exception) {}
        }
    }

    /**
     * Stores any value as given; the value is not checked here.
     */
    fun setSelfDestructSecs(secs: Int) { _selfDestructSecs.value = secs }
    fun setViewOnceArmed(armed: Boolean) { _viewOnceArmed.value = armed }

    /*
     * Backs a single chat screen by exposing its per-contact state as StateFlows and forwarding user
     * actions to the repositories and the signaling socket. Failed sends reach the UI through
     * errorMessage and pendingKeyChange, which the UI resolves with clearError, dismissKeyChange or
     * confirmKeyChangeAndResend. Typing signals, in-chat search and voice recording each keep small
     * local state: a timestamp, an index and a timer job.
     */
    /*
     * Takes the application Context rather than an Activity one, so the lazily built draft key and
     * encrypted preferences never hold on to a screen.
     */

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
            // Search results are never view-once and carry no self-destruct timer, whatever the
            // stored message had.
            _searchResults.value = entities.map { m ->
                MessageUi(
                    id          = m.id,
                    content     = m.content,
                    timestamp   = fmt.format(Date(m.timestamp)),
                    timestampMillis = m.timestamp,
                    isMe        = m.isMe,
                    status      = m.status,
                    messageType = m.messageType,
                    showTimeSeparator = false,
                    dateSeparator = null,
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

    /**
     * A non-empty per-contact override wins; an empty string falls back to the global preference
     * read at call time.
     */
    internal fun resolveChatBackgroundStyle(override: String): QwingChatBackgroundStyle =
        if (override.isNotEmpty()) QwingChatBackgroundStyle.fromId(override)
        else QwingChatBackgroundStyle.fromId(securePrefs.chatBackgroundStyle)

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

    /*
     * Holds the state and actions of one chat screen, for either a direct contact or a group, chosen
     * from the saved navigation arguments. Messages, group members and the user's name come from
     * database flows shared lazily in viewModelScope, while input text, reply, edit, view-once and
     * recording state live in MutableStateFlows the UI observes. User actions snapshot and reset this
     * state on the calling thread, then launch coroutines that call MessengerRepository. Failures
     * become an error string, a log entry, or a PendingKeyChange when the peer's identity key changed.
     * The draft is restored at construction and saved in onCleared.
     */

    val groupMembers: StateFlow<List<String>> =
        if (isGroup && contactId.isNotEmpty()) messengerRepo.db.groupDao().members(contactId)
            .map { members -> members.map { it.contactId } }
            .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
        else MutableStateFlow<List<String>>(emptyList()).asStateFlow()

    /**
     * "You" is used both before the first emission and when no identity row exists.
     */
    val myUsername: StateFlow<String> = MutableStateFlow(securePrefs.username ?: "You").asStateFlow()

    fun setReplyTo(message: MessageUi?) {
        _replyingTo.value = message
    }

    fun clearReplyTo() {
        _replyingTo.value = null
    }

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
            try { messengerRepo.deleteMessage(id) }
            catch (e: Exception) { _errorMessage.value = "Delete failed" }
        }
    }

    fun deleteForEveryone(id: String) {
        viewModelScope.launch {
            deleteMessageAndReport(forEveryone = true, messageId = id)
        }
    }

    /**
     * Toggles rather than sets; send and sendFile reset it to false after reading it, so it
     * applies to one outbound message only.
     */
    fun armViewOnce() { _viewOnceArmed.value = !_viewOnceArmed.value }

    fun isGroupMessage(msgId: String): Boolean = true

    fun stopRecording() {
        recordingTimerJob?.cancel()
        _isRecording.value = false
        _recordingDuration.value = 0L
        // stop() yields the file and its duration, or null, in which case nothing is sent; the UI
        // counter is already reset before this point.
        voiceRecorder.stop()?.let { (file, durationMs) ->
            val uri = android.net.Uri.fromFile(file)
            sendVoiceMessage(uri, durationMs = durationMs, size = file.length())
        }
    }

    fun cancelRecording() {
        recordingTimerJob?.cancel()
        _isRecording.value = false
        _recordingDuration.value = 0L
        voiceRecorder.cancel()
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
        if (_isRecording.value) voiceRecorder.cancel()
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
                        if (isGroupThread) {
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
                            content = text,
                            replyToId = replyTo?.id,
                            replyToText = replyTo?.content,
                            replyToSender = replyTo?.let { if (it.isMe) "You" else (it.senderName ?: _contactName.value) }
                        )
                    } else {
                        // Self-destruct and view-once are passed only on this direct path; the
                        // group call above does not take them.
                        messengerRepo.sendMessage(
                            contactId = contactId,
                            content = text,
                            selfDestructSecs = selfDestruct,
                            replyToId = replyTo?.id,
                            replyToText = replyTo?.content,
                            replyToSender = if (replyTo?.isMe == true) "You" else _contactName.value,
                            viewOnce = viewOnce
                        )
                    }
                } catch (e: PeerIdentityChangedException) {
                    // The same values as the failed send are stored so the message can be resent
                    // unchanged after the new key is confirmed.
                    _pendingKeyChange.value = PendingKeyChange(
                        contactId = e.contactId, newPublicKey = e.newPublicKey,
                        text = text, selfDestructSecs = selfDestruct,
                        replyToId = replyTo?.id, replyToText = replyTo?.content,
                        replyToSender = if (replyTo?.isMe == true) "You" else _contactName.value,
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

        // Send on the IO dispatcher, through the upload-and-send path in ChatViewModelSendFile.
        viewModelScope.launch(Dispatchers.IO) {
            sendFile(uri = uri, name = name, mime = mime, size = size, sendAsFile = asFile, viewOnce = viewOnce)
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

    /** The raw fingerprint for the contact. */
    private val _contactFingerprint = MutableStateFlow("")
    val contactFingerprint: StateFlow<String> = _contactFingerprint.asStateFlow()

    /** Group members. */
    private val _members = MutableStateFlow<List<String>>(emptyList())

    data class GroupChatMessage(val fromID: String, val text: String)

    private val _messageError = MutableStateFlow<String?>(null)

    /** Returns the current user's public key base64, or null if not set yet. */
    private val myPublicKeyBase64: String?
        get() = securePrefs.dilithiumPublicKey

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
        if (buf.size() > MAX_VIDEO_THUMB_BYTES) return null
        // NO_WRAP keeps the base64 on one line with no inserted newlines.
        return Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Runs [block], retrying transient network errors after each delay in
     * [FILE_UPLOAD_RETRY_DELAYS_MS]; rethrows once the delays are used up.
     */
    internal suspend fun retryTransientFileUpload(block: suspend () -> UploadResult): UploadResult {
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

    /*
     * Backs a single conversation screen: the thread id comes from the saved navigation arguments, and
     * the repository's message stream for that id feeds both the pinned-message list and every action
     * that looks up a message by id. User actions such as retry, pin, react, delete, forward and
     * view-once opening are launched in viewModelScope and sent to MessengerRepository, while edit,
     * reply, forward-picker, timer and view-once flags stay in private MutableStateFlows owned by this
     * ViewModel. Failures in most repository calls are logged and turned into a short text in the
     * error flow. Forwarding needs startForward before forwardTo, and editing needs startEdit before
     * the edit flag is set.
     */
    /*
     * Chat ViewModel for a single thread: message actions such as retry,
     * pinning, reactions, editing, forwarding, copying, view-once handling
     * and the self-destruct timer.
     */

    // Builds the error text from the vault's current display limit on each call, so a changed
    // limit is picked up without recreating the ViewModel.
    internal fun oversizedFileMessage(): String =
        "Files over " + vaultRepo.maxSharedUploadDisplayMb + " MB are not supported yet"

    /** Resend a message that failed to go out. */
    fun retry(messageId: String) {
        // The caller returns at once, and any failure is reported only through the error flow.
        viewModelScope.launch {
            try {
                messengerRepo.retryMessage(messageId)
            } catch (e: Exception) {
                Log.e("ChatViewModel", "retry failed", e)
                _errorMessage.value = "Retry failed"
            }
        }
    }

    /** Pin or unpin [messageId], flipping its current state. */
    fun togglePin(messageId: String, currentlyPinned: Boolean) {
        // The caller supplies the current state and the flag is inverted here, so passing true
        // unpins and passing false pins.
        viewModelScope.launch {
            try {
                messengerRepo.setMessagePinned(messageId, !currentlyPinned)
            } catch (e: Exception) {
                Log.e("ChatViewModel", "pin toggle failed", e)
                _errorMessage.value = "Couldn't change pin"
            }
        }
    }

    /** True iff this thread is a group chat (`contactId` starts with "g:"). */
    internal val isGroupThread: Boolean
        get() = contactId.startsWith("g:")

    /** React to a message with an emoji; group threads use the group path. */
    fun react(messageId: String, emoji: String) {
        viewModelScope.launch {
            try {
                // Group threads are recognised only by the "g:" id prefix, and their reactions
                // take a separate repository path keyed by the group id.
                if (isGroupThread) {
                    messengerRepo.reactToGroupMessage(contactId, messageId, emoji)
                } else {
                    messengerRepo.sendReaction(contactId, messageId, emoji)
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "reaction failed", e)
                _errorMessage.value = "Reaction failed to send"
            }
        }
    }

    /** Start an edit session on [messageId]. The input is pre-filled
     *  with the current plaintext and any reply is dropped. */
    fun startEdit(messageId: String) {
        // An id missing from the current snapshot makes this a silent no-op, leaving the reply,
        // edit and input state untouched.
        val msg = messages.value.firstOrNull { it.id == messageId } ?: return
        _editingMessage.value = msg
        // Dropping the reply keeps the two input banners mutually exclusive.
        _replyingTo.value = null
        inputText.value = msg.content
    }

    /** Cancel an in-progress edit. Clears the input. */
    fun cancelEdit() {
        _editingMessage.value = null
        // Any text the user typed during the edit is discarded along with it.
        inputText.value = ""
    }

    /**
     * Delete the message locally (for-me) or for everyone in the
     * conversation.
     */
    fun deleteMessage(messageId: String, forEveryone: Boolean) {
        viewModelScope.launch { deleteMessageAndReport(forEveryone, messageId) }
    }

    // ── Forwarding ──

    /** Begin a forward operation; [forwardTo] completes the flow. */
    fun startForward(messageId: String) {
        // Unknown ids leave the picker closed.
        val msg = messages.value.firstOrNull { it.id == messageId } ?: return
        _forwardingMessage.value = msg
    }

    /** Cancel the picker without sending. */
    fun cancelForward() {
        _forwardingMessage.value = null
    }

    /** Complete the forward operation by sending [forwardingMessage]
     *  to [toContactId] and clearing the picker. */
    fun forwardTo(toContactId: String) {
        // An empty target id or a picker with nothing selected both return without launching
        // anything.
        if (toContactId.isEmpty()) return
        val msg = _forwardingMessage.value ?: return
        viewModelScope.launch {
            // Text is forwarded as text; a file is uploaded again for the new recipient. Reply
            // preview and reactions are not passed on.
            forwardMessageTo(msg, toContactId)
            // The picker is cleared only after forwardMessage returns, so it stays open while the
            // send is in progress.
            _forwardingMessage.value = null
        }
    }

    /** Current contact list, or an empty list when none is available. */
    suspend fun getContacts(): List<Contact> {
        // Takes just the first emission of the contacts stream. If the stream completes without
        // emitting, an empty list is returned.
        return messengerRepo.observeContacts().firstOrNull() ?: emptyList()
    }

    /** Same as [getContacts] but paired with a display label: the
     *  display name, then the username, then the conversation name,
     *  and finally the first 8 chars of the contact id. */
    suspend fun getContactsWithNames(): List<Pair<Contact, String>> {
        val contacts = messengerRepo.observeContacts().firstOrNull() ?: emptyList()
        val convs = messengerRepo.getConversations().firstOrNull()
        // Conversation names are indexed by contact id. If the conversations stream emits nothing,
        // every lookup misses.
        val nameById = convs?.associate { it.contactId to it.contactName } ?: emptyMap()
        return contacts.map { c ->
            val label = c.displayName?.takeIf { it.isNotBlank() }
                ?: c.username?.takeIf { it.isNotBlank() }
                ?: nameById[c.contactId]?.takeIf { it.isNotBlank() && it != c.contactId.take(8) }
                ?: c.contactId.take(8)
            c to label
        }
    }

    /** Copy the plaintext of [messageId] to the system clipboard. */
    fun copyMessage(messageId: String) {
        val msg = messages.value.firstOrNull { it.id == messageId } ?: return
        // The clipboard manager is taken from the application context, not an Activity, so it does
        // not depend on any screen's lifecycle.
        val cm = appContext.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
                as android.content.ClipboardManager
        cm.setPrimaryClip(android.content.ClipData.newPlainText("message", msg.content))
        // The 60 s timer runs in viewModelScope, so it is cancelled if the ViewModel is cleared
        // first.
        viewModelScope.launch {
            // Remove the copied text from the clipboard again after a while.
            delay(60_000L)
            cm.clearPrimaryClip()
        }
    }

    /** Toggle view-once for outgoing messages. */
    fun toggleViewOnce() {
        // Only flips the armed flag; it applies to messages sent while it stays true.
        _viewOnceArmed.value = !_viewOnceArmed.value
    }

    /** Recipient-side: mark a view-once incoming message as opened. */
    fun openViewOnce(messageId: String) {
        viewModelScope.launch {
            try {
                // Failures here are only logged; unlike the other actions, no error text reaches
                // the UI.
                messengerRepo.markViewOnceOpened(messageId)
            } catch (e: Exception) {
                Log.e("ChatViewModel", "view-once open failed", e)
            }
        }
    }

    /** Set this conversation's self-destruct timer. Pass null to clear. */
    fun setSelfDestruct(seconds: Int?) {
        // Only the in-memory value changes here; nothing is sent to the repository.
        _selfDestructSecs.value = seconds
    }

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
        // The flag changes before the repository call; if the call throws, applyBlockToggle logs
        // it and puts the flag back.
        _isBlocked.value = goingToBlock
        viewModelScope.launch { applyBlockToggle(goingToBlock) }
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
                    try { contactRepo.blockContact(contactId) } catch (e: Exception) { _isBlocked.value = false; throw e }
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
    fun markVerified() =
        viewModelScope.launch {
            try { messengerRepo.markContactVerified(contactId) }
            catch (e: Exception) {
                Log.e("ChatViewModel", "mark verified failed: ${e.message}")
                _errorMessage.value = "Couldn't save verification"
            }
        }

    /** Compute the safety number to display for OOB verification. */
    fun safetyNumber(theirPublicKeyHex: String): String? =
        messengerRepo.computeSafetyNumber(theirPublicKeyHex)

    // -----------------------------------------------------------------------
    // File helpers
    // -----------------------------------------------------------------------

    private fun triggerLazyDownload(messageId: String, fileId: String, fileKey: String, mime: String) {
        synchronized(downloadingIds) {
            // add returns false for an ID already in the set, so a second call for the same
            // message returns at once instead of starting a parallel download.
            if (!downloadingIds.add(messageId)) return // already in progress
        }
        viewModelScope.launch {
            try {
                // On success the decrypted file's URI is stored on the message; on failure a
                // warning is logged and the id joins the failure set, so it is not retried.
                runCatching { vaultRepo.downloadSharedMedia(fileId, fileKey, messengerRepo.extensionFromMime(mime)) }.onSuccess { uri ->
                    messengerRepo.updateFileUri(messageId, uri.toString())
                    // Only image/ and video/ MIME prefixes are copied to the media store; an
                    // "application/pdf" file is recorded but not saved there.
                    // View-once and self-destructing messages are never copied there.
                    if (mime.startsWith("image/") || mime.startsWith("video/")) {
                        val stored = try { messengerRepo.getMessageById(messageId) } catch (_: Exception) { null }
                        if (stored != null && stored.viewOnce != true && (stored.selfDestructSecs ?: 0) <= 0) {
                            writeToMediaStore(uri, "received_media", mime)
                        }
                    }
                }.onFailure { e ->
                    Log.w("ChatViewModel", "Lazy download failed for $messageId: ${e.message}")
                    mediaDownloadFailures.update { it + messageId }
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

    /*
     * Turns stored chat messages into display rows and exports decrypted attachments to shared
     * storage. Export first downloads and decrypts through the vault repository, which yields a local
     * Uri. On Android Q and later, that Uri is copied into a MediaStore entry; on older versions it
     * goes back to the caller. The message-mapping extension reads cached media, thumbnails and stored
     * URIs for each message to choose what to display, and it can start a lazy download for images
     * with no local bytes. Time labels share one formatter, and date separators compare each message
     * with the one before it.
     */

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
                onResult(withContext(Dispatchers.IO) {
                    writeToMediaStore(
                        src = uri,
                        fileName = msg?.fileName,
                        mime = msg?.fileMime
                    )
                })
            }
        }
    }

    internal fun writeToMediaStore(src: Uri, fileName: String?, mime: String?): Boolean {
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
                onResult(vaultRepo.downloadSharedMedia(fileId, fileKey, ext))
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
        val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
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
                    triggerLazyDownload(msg.id, msg.fileId, msg.fileKey, msg.fileMime!!)
                }
            } else if (isVid && msg.fileId != null) {
                // For videos, use the cached decrypted thumbnail if present.
                val thumb = vaultRepo.getThumbCacheFile(msg.fileId)
                // Only a non-empty thumbnail is used. Otherwise a video row has a null fileUri.
                if (thumb.exists() && thumb.length() > 0L) fileUri = Uri.fromFile(thumb).toString()
            }

            // Unknown group members are shown by the first 8 characters of their senderId, or the
            // whole id if it is shorter.
            val senderName: String? = if (isGroup && !msg.isMe && msg.senderId != null)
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
                content = msg.content,
                timestamp = formatter.format(Date(msg.timestamp)),
                timestampMillis = msg.timestamp,
                isMe = msg.isMe,
                status = msg.status,
                messageType = msg.messageType,
                senderName = senderName,
                senderId = if (msg.isMe) null else msg.senderId,
                senderAvatarEmoji = avatarEmoji,
                senderAvatarColor = avatarColor,
                senderAvatarUrl = avatarPhotoUrl,
                showTimeSeparator = showDate,
                dateSeparator = dateSep,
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
                imageUri = fileUri,
                mediaDownloadFailed = msg.id in downloadFailures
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

    /*
     * Defines the chat screen's data shapes: shared links, peer avatars, pending key changes and
     * upload results. It also labels day separators by checking a message time against now and then
     * against the same moment one day earlier.
     */

    data class SharedLink(
        val url: String,
        val messageId: String,
        val timestampMillis: Long,
        val sourceText: String,
        val isMe: Boolean,
    )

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

    internal data class UploadResult(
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
                    else -> synchronized(DATE_SEPARATOR_FORMAT) { DATE_SEPARATOR_FORMAT.format(Date(timestamp)) }
                }
            }
        }
    }
}

/**
 * Pairs a group member's id with their username, one entry per member.
 */
data class GroupMemberRO(
    val id: String,
    val username: String,
)
