/*
 * Builds the chat-list screen state and keeps the local message store fed in the background. The
 * repository's conversation stream is combined with the search text, the unread-only toggle and a
 * set of manually marked-unread IDs, then filtered, sorted and mapped to UI rows. Archived rows
 * and their count come from a second repository stream. Creating the view model starts signaling,
 * decoy traffic and P2P messaging, runs a one-off sync, then polls every 5 s until the scope is
 * cancelled. Marked-unread IDs live both in a StateFlow and in SecurePrefs, so every change writes
 * both.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.data.repository.CallRepository
import io.sybera.qwing.data.repository.MessengerRepository
import io.sybera.qwing.di.serverUrl
import io.sybera.qwing.domain.model.Conversation
import io.sybera.qwing.p2p.DecoyTrafficManager
import io.sybera.qwing.p2p.P2PMessagingManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Hilt supplies every dependency; callRepo is public, while the other dependencies are used only
 * inside this class.
 */
@HiltViewModel
class ChatListViewModel @Inject constructor(
    private val messengerRepo: MessengerRepository,
    private val signaling: SignalingSocket,
    private val securePrefs: SecurePrefs,
    private val decoyTraffic: DecoyTrafficManager,
    private val p2pMessaging: P2PMessagingManager,
    val callRepo: CallRepository
) : ViewModel() {

    val searchQuery = MutableStateFlow("")
    val isRefreshing = MutableStateFlow(false)
    val filterUnread = MutableStateFlow(false)
    /**
     * Read once at construction; refreshPinState re-reads SecurePrefs so a PIN set or removed
     * elsewhere shows up here.
     */
    val hasPinSet = MutableStateFlow(securePrefs.pinHash != null)

    /** IDs of conversations manually marked as unread (persisted). Unread-only filter also shows these. */
    private val markedUnread = MutableStateFlow(securePrefs.markedUnreadIds)

    /** True until the first repository snapshot arrives. */
    private val _isLoading = MutableStateFlow(true)
    /**
     * combine emits only after all four sources have emitted once, and the debounced query first
     * emits after 150 ms, so loading clears no earlier than that and only once the repository has
     * produced a snapshot.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /** Active chat list: filtered, sorted and mapped to UI models. */
    val conversations: StateFlow<List<ConversationUi>> = combine(
        messengerRepo.getConversations(),
        searchQuery.debounce(150),
        filterUnread,
        markedUnread
    ) { list, query, unreadOnly, marked ->
        _isLoading.value = false
        // A blank query keeps every row; otherwise the contact name must contain it ignoring case,
        // so "an" matches "Anna". After filtering, pinned rows come first, then newer
        // lastMessageTime, with a null time counted as 0 and sorted last. The upstream stays
        // active for 5 s after the last collector leaves.
        list.filter { conv ->
            if (query.isNotBlank() && !conv.contactName.contains(query, ignoreCase = true)) return@filter false
            // With unread-only on, a row survives if it has unread messages or its contactId is in
            // the manual set, so a marked chat with 0 unread still shows.
            if (unreadOnly && conv.unreadCount <= 0 && conv.contactId !in marked) return@filter false
            true
        }.sortedWith(compareByDescending<Conversation> { it.isPinned }.thenByDescending { it.lastMessageTime ?: 0L })
            .map { conv -> conv.toUi(marked) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Archived conversations, most recent first. */
    val archivedConversations: StateFlow<List<ConversationUi>> =
        messengerRepo.getArchivedConversations()
            .map { list ->
                list.sortedByDescending { it.lastMessageTime ?: 0L }.map { it.toUi(emptySet()) }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Count of archived conversations. */
    val archivedCount: StateFlow<Int> =
        messengerRepo.getArchivedConversations()
            .map { it.size }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Starts the connections before any repository work; connect receives the negation of the
     * stored online-status preference.
     */
    init {
        signaling.connect(!securePrefs.onlineStatus)
        decoyTraffic.start()
        p2pMessaging.start()
        viewModelScope.launch {
            // Each step has its own try, so a failure in one still lets the later steps run.
            try { messengerRepo.loadContacts() } catch (_: Exception) {}
            try { messengerRepo.fetchPendingMessages() } catch (_: Exception) {}
            try { messengerRepo.ensureDeliveryTokensForAllContacts() } catch (_: Exception) {}
            try { messengerRepo.bootstrapPendingContacts() } catch (_: Exception) {}
        }
        // Continuous background ingest every 5 s:
        //  - Pull pending messages.
        //  - Ensure delivery tokens for contacts that still lack one.
        //  - Retry profile-key bootstrap for contacts that still have no stored key.
        viewModelScope.launch {
            // The loop stops when viewModelScope is cancelled; delaying first puts the first poll
            // 5 s after the initial sync was launched.
            while (isActive) {
                delay(5_000L)
                try { messengerRepo.fetchPendingMessages() } catch (_: Exception) {}
                // Only for contacts that lack a token.
                try {
                    // The check skips the full token pass when no contact lacks a token.
                    if (messengerRepo.hasContactsWithoutTokens()) {
                        messengerRepo.ensureDeliveryTokensForAllContacts()
                    }
                } catch (_: Exception) {}
                // Only for contacts still lacking a profile key.
                try {
                    if (messengerRepo.hasContactsWithoutProfileKey()) {
                        messengerRepo.bootstrapMissingProfileKeys()
                    }
                } catch (_: Exception) {}
            }
        }
    }

    fun refreshPinState() {
        hasPinSet.value = securePrefs.pinHash != null
    }

    fun refresh() {
        viewModelScope.launch {
            isRefreshing.value = true
            // fetchPendingMessages runs only if loadContacts returned normally; both exceptions
            // are caught, so isRefreshing always returns to false.
            try { messengerRepo.loadContacts(); try { messengerRepo.fetchPendingMessages() } catch (_: Exception) {} } catch (_: Exception) {}
            isRefreshing.value = false
        }
    }

    fun deleteConversation(contactId: String) {
        // Results reach the UI only through the repository flows that conversations and
        // archivedConversations collect; failures are dropped silently.
        viewModelScope.launch { try { messengerRepo.deleteConversation(contactId) } catch (_: Exception) {} }
    }

    /** Toggle the pin state of a conversation. */
    fun togglePin(contactId: String) {
        viewModelScope.launch { try { messengerRepo.togglePin(contactId) } catch (_: Exception) {} }
    }

    /** Archive (or unarchive) a conversation. */
    fun setArchived(contactId: String, archived: Boolean) {
        viewModelScope.launch { try { messengerRepo.setConversationArchived(contactId, archived) } catch (_: Exception) {} }
    }

    /** Mute a conversation until [until], or unmute with null. */
    fun setMuted(contactId: String, until: Long?) {
        viewModelScope.launch { try { messengerRepo.setConversationMuted(contactId, until) } catch (_: Exception) {} }
    }

    /** Manually mark a conversation as unread/read (persisted). */
    fun setMarkedUnread(contactId: String, marked: Boolean) {
        // Adding an ID already present or removing an absent one leaves the set equal.
        val newSet = if (marked) markedUnread.value + contactId else markedUnread.value - contactId
        markedUnread.value = newSet
        // Updating the flow re-runs the combine, so the list re-filters immediately; prefs keep
        // the set across restarts.
        securePrefs.markedUnreadIds = newSet
    }

    /** Clear a manual unread mark, if present. */
    fun clearMarkedUnread(contactId: String) {
        // Returns early so an unmarked chat causes no prefs write and no list recompute.
        if (contactId !in markedUnread.value) return
        val newSet = markedUnread.value - contactId
        markedUnread.value = newSet
        securePrefs.markedUnreadIds = newSet
    }

    private fun Conversation.toUi(marked: Set<String>): ConversationUi {
        // A "g:" prefix on the ID is what marks a conversation as a group here.
        val isGroup = contactId.startsWith("g:")
        // markedUnread is true only when the ID is in the set and unreadCount is 0, so a real
        // unread count takes precedence over the manual mark.
        return ConversationUi(
            contactId = contactId,
            name = contactName,
            lastMessage = lastMessage ?: "",
            time = formatRelativeTime(lastMessageTime),
            unreadCount = unreadCount,
            isPinned = isPinned,
            // Groups never show as online.
            isOnline = !isGroup && isOnline,
            avatarInitials = extractInitials(contactName),
            // Groups fall back to the 👥 emoji when no image or emoji is set.
            avatarEmoji = if (isGroup) (if (avatarUrl != null) null else (avatarEmoji ?: "👥")) else avatarEmoji,
            avatarColor = avatarColor,
            // Group avatar URLs are used as-is; contact avatar paths are prefixed with the server URL.
            avatarUrl = if (isGroup) avatarUrl else avatarUrl?.let { serverUrl("https://api.messenger.example$it") },
            isGroup = isGroup,
            isMuted = isMuted(),
            markedUnread = contactId in marked && unreadCount == 0
        )
    }

    /**
     * Splits on whitespace runs and uses the first letters of the first two words: "  mary ann
     * smith " gives "MA", "bob" gives "B", and a blank name gives "?".
     */
    private fun extractInitials(name: String): String {
        val parts = name.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
        return when {
            parts.isEmpty() -> "?"
            parts.size == 1 -> parts[0].first().uppercaseChar().toString()
            else -> "${parts[0].first().uppercaseChar()}${parts[1].first().uppercaseChar()}"
        }
    }

    /**
     * Null or 0 gives an empty string. A future timestamp makes diff negative and shows "now"; 45
     * minutes ago shows "45m".
     */
    private fun formatRelativeTime(timestamp: Long?): String {
        if (timestamp == null || timestamp == 0L) return ""
        val diff = System.currentTimeMillis() - timestamp
        return when {
            diff < TimeUnit.MINUTES.toMillis(1) -> "now"
            diff < TimeUnit.HOURS.toMillis(1) -> "${TimeUnit.MILLISECONDS.toMinutes(diff)}m"
            else -> {
                // Local midnight in the default time zone; timestamps from one hour ago up to
                // midnight show as HH:mm.
                val startOfToday = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                when {
                    timestamp >= startOfToday -> SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp))
                    // Anything from midnight of the previous day up to today's midnight shows
                    // "yesterday".
                    timestamp >= startOfToday - TimeUnit.DAYS.toMillis(1) -> "yesterday"
                    // Older than yesterday but under 7 days shows the short weekday name; beyond
                    // that, the calendar-year comparison picks a month-and-day format or a
                    // two-digit-year numeric format.
                    diff < TimeUnit.DAYS.toMillis(7) -> SimpleDateFormat("EEE", Locale.getDefault()).format(Date(timestamp))
                    Calendar.getInstance().apply { timeInMillis = timestamp }.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ->
                        SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(timestamp))
                    else -> SimpleDateFormat("MM/dd/yy", Locale.getDefault()).format(Date(timestamp))
                }
            }
        }
    }
}
