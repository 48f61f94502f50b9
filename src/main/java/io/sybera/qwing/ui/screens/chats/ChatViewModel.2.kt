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

import android.content.Context
import android.util.Log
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
import io.sybera.qwing.util.MediaCompressor
import io.sybera.qwing.util.VoiceRecorder
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Hilt supplies the SavedStateHandle that carries the navigation arguments read below ("contactId"
 * and "openSearch"). Every coroutine started here runs in viewModelScope and is cancelled when the
 * view model is cleared.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    @ApplicationContext private val appContext: Context,
    private val messengerRepo: MessengerRepository,
    private val vaultRepo: VaultRepository,
    private val conversationDao: ConversationDao,
    private val contactRepo: ContactRepository,
    private val api: QwingApi,
    private val signaling: SignalingSocket,
    private val mediaCompressor: MediaCompressor,
    private val securePrefs: SecurePrefs,
) : ViewModel() {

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
    private val _groupMemberNames = MutableStateFlow<Map<String, String>>(emptyMap())
    val groupMemberNames: StateFlow<Map<String, String>> = _groupMemberNames.asStateFlow()

    // Group member avatars: senderId → MemberAvatar(emoji, color, url)
    private val _groupMemberAvatars = MutableStateFlow<Map<String, MessengerRepository.MemberAvatar>>(emptyMap())

    // P2P avatar (emoji + color + url), refreshed from the contact.
    private val _peerAvatar = MutableStateFlow(PeerAvatar(null, null, null))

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

    /** Derived from [messages]: completed, non-hidden photos only. */
    val sharedPhotos: StateFlow<List<MessageUi>> = messages
        .map { it.filter { m -> m.messageType == "photo" && m.mediaStatus == "completed" && !m.isHidden } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Derived from [messages]: completed, non-hidden documents only. */
    val sharedFiles: StateFlow<List<MessageUi>> = messages
        .map { it.filter { m -> m.messageType == "document" && m.mediaStatus == "completed" && !m.isHidden } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Derived from [messages]: extracts URLs from plain-text messages. */
    val sharedLinks: StateFlow<List<ChatViewModel.SharedLink>> = messages
        .map { list ->
            val urlRegex = Regex("""https?://[^\s]+""")
            // Messages that are not text, or whose mediaStatus is not "completed", add nothing,
            // while a message holding two URLs adds two entries.
            list.flatMap { m ->
                if (m.messageType != "text" || m.mediaStatus != "completed") return@flatMap emptyList<ChatViewModel.SharedLink>()
                val matches = urlRegex.findAll(m.text).map { it.value }.toList()
                // Each link keeps the full message text, the timestamp and the isMine flag of the
                // message it came from.
                matches.map { url -> ChatViewModel.SharedLink(url, m.text, m.timestamp, m.isMine) }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Shows "Contact" until the contact observer emits, and returns to "Contact" whenever this id
     * is absent from the contact list.
     */
    private val _contactName = MutableStateFlow("Contact")
    val contactName: StateFlow<String> = _contactName.asStateFlow()

    /**
     * This field and the avatar colour and URL fields stay null until the one-to-one contact
     * observer in init fills them; group chats never set them.
     */
    private val _contactAvatarEmoji = MutableStateFlow<String?>(null)
    val contactAvatarEmoji: StateFlow<String?> = _contactAvatarEmoji.asStateFlow()

    private val _contactAvatarColor = MutableStateFlow<String?>(null)
    val contactAvatarColor: StateFlow<String?> = _contactAvatarColor.asStateFlow()

    private val _contactAvatarUrl = MutableStateFlow<String?>(null)
    val contactAvatarUrl: StateFlow<String?> = _contactAvatarUrl.asStateFlow()

    /**
     * Loaded once in init for one-to-one chats and not refreshed afterwards; it stays false for
     * groups or when the lookup throws.
     */
    private val _isOnline = MutableStateFlow(false)
    val isOnline: StateFlow<Boolean> = _isOnline.asStateFlow()

    /**
     * Holds the composer text and is seeded in init from a saved draft when one exists.
     */
    private val inputText = MutableStateFlow("")
    private val _errorMessage = MutableStateFlow<String?>(null)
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
    private val _contactScreenshotBlocking = MutableStateFlow(false)
    val contactScreenshotBlocking: StateFlow<Boolean> = _contactScreenshotBlocking.asStateFlow()
    /**
     * Becomes true on TYPING_START only if the repository allows typing display for this contact,
     * and becomes false on TYPING_STOP.
     */
    private val _contactTyping = MutableStateFlow(false)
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
    private val _selfDestructSecs = MutableStateFlow<Int?>(null)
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
    private val _isBlocked = MutableStateFlow(false)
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
        _chatBackgroundOverride
            .map { override -> resolveChatBackgroundStyle(override) }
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
    /** Message IDs whose media download is in progress. */
    private val downloadingIds = mutableSetOf<String>()

    /** Pinned messages observed from the DB, mapped to UI state. */
    val pinnedMessages: StateFlow<List<MessageUi>> =
        messengerRepo.observePinnedMessages(contactId)
            .map { list ->
                list.map { m ->
                    MessageUi(
                        id = m.id,
                        text = m.ciphertext,
                        timestamp = m.timestamp,
                        status = m.status,
                        messageType = m.messageType,
                        isMine = !m.isIncoming,
                    )
                }
            }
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
        messengerRepo.setOpenChatId(contactId)
        // Restore any unsent draft for this conversation
        val saved = draftPrefs()?.getString(getDraftKey(), null)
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
                // Collects for the whole lifetime of the view model. Each emission replaces both
                // maps wholesale with entries for every contact, not just the members of this
                // group.
                messengerRepo.observeContacts().collect { contacts ->
                    _groupMemberNames.value = contacts.associate { it.id to it.name }
                    _groupMemberAvatars.value = contacts.associate { c ->
                        c.id to MessengerRepository.MemberAvatar(c.avatarEmoji, c.avatarColor, c.avatarUrl)
                    }
                }
            }
        } else {
            // P2P chat: observe contact name and avatar
            viewModelScope.launch {
                // The try wraps the whole collection, so an exception ends the observation for
                // good and leaves the last values on screen.
                try {
                    messengerRepo.observeContacts().collect contacts@{ contacts ->
                        val contact = contacts.firstOrNull { it.id == contactId }
                        // A missing contact resets the name to "Contact" and clears every avatar
                        // field, including the peer avatar used in the message mapping.
                        _contactName.value = contact?.name ?: "Contact"
                        _contactAvatarEmoji.value = contact?.avatarEmoji
                        _contactAvatarColor.value = contact?.avatarColor
                        val newUrl = contact?.avatarUrl
                        _contactAvatarUrl.value = newUrl
                        // Keep the peer avatar in step with the contact.
                        _peerAvatar.value = PeerAvatar(
                            emoji = contact?.avatarEmoji,
                            color = contact?.avatarColor,
                            url   = contact?.avatarUrl,
                        )
                    }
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
                // Collects for the whole lifetime of the view model. Only SignalReceived events
                // are acted on, and every other event is ignored.
                signaling.events.collect { event ->
                    when (event) {
                        is SignalingSocket.SignalEvent.SignalReceived -> {
                            // return@collect skips just this event, so signals from other senders
                            // are ignored while collection goes on.
                            if (event.signal.senderId != contactId) return@collect
                            when (event.signal.type) {
                                SignalType.SCREENSHOT -> {
                                    _contactScreenshotBlocking.value = true
                                }
                                SignalType.TYPING_START -> {
                                    if (messengerRepo.shouldShowTyping(contactId)) _contactTyping.value = true
                                }
                                SignalType.TYPING_STOP -> {
                                    _contactTyping.value = false
                                }
                                else -> {}
                            }
                        }
                        else -> {}
                    }
                }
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

    companion object
}
