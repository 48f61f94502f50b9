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
package io.sybera.qwing.ui.screens.chats

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.data.preferences.UserPreferences
import io.sybera.qwing.data.repository.IdentityRepository
import io.sybera.qwing.data.repository.MessengerRepository
import io.sybera.qwing.domain.model.Contact
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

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

/** Single message row for the UI. */
@androidx.compose.runtime.Stable
data class MessageUi(
    val id: String,
    val content: String,
    val senderId: String,
    val timestamp: Long,
    val isOutgoing: Boolean,
    val status: String,
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    // When true, blur non-outgoing media content in the bubble
    // until the user taps to reveal. Set per-message — disappearing
    // TTL messages and secret-chat content are blurred by default.
    val blurMedia: Boolean = false,
    // Most-recent media URI. Non-null drives a bubble's inline Image
    // render. Falls back to null for text-only messages.
    val lastMediaUri: android.net.Uri? = null,
    // Reply preview header — when this message replies to an
    // earlier one, the bubble renders a small quoted strip above
    // the body. Null fields = no parent (the message is a regular
    // top-level turn).
    val replyToId: String? = null,
    val replyPreviewSender: String? = null,
    // First ~80 chars of the parent message's plaintext, captured
    // at send time. Local-only — the wire never carries it.
    val replyPreviewContent: String? = null,
    // Per-message reactions map: emoji → list-of-reactor-handles.
    // Empty map = no reactions; bubble skips the strip. Updated
    // by the local "react" tap + the inbound emojiReaction frame.
    val reactions: Map<String, List<String>> = emptyMap(),
    // false until we see signal-delivered-to-recipient.
    val isConfirmed: Boolean = false,
    // Epoch milliseconds at which the local read receipt was last
    // sent for this message (incoming only). Null = we haven't
    // sent a read for it yet. The LazyColumn observes this and
    // decides whether the currently-visible message needs a
    // fresh receipt when the user scrolls or a new message
    // arrives.
    val readSentAt: Long? = null,
    // Cross-device fan-out hint. JSON array of {id, name, platform}
    // for other devices on the same account that have a copy of this
    // message. Used by the short-press "delete from all my devices"
    // flow to enumerate known peer device ids. Null when this device
    // was the only recipient (legacy or pre-1:1 messages).
    val linkedDevicesJson: String? = null,
    // View-once (disappearing) state. [viewOnce] true = recipient
    // can open once then burn. [viewedAt] non-null = already opened.
    val viewOnce: Boolean = false,
    val viewedAt: Long? = null,
    // 0 default = not pinned; otherwise the pin timestamp. List ordering
    // in the pinned banner sorts on this.
    val pinnedAt: Long = 0L,
    // Count of cross-device follower notices ("the other device left
    // the group", "you've been removed"). Sourced from
    // device_notices on the read path; mostly zero. Tap → opens
    // the expandable list.
    val otherDeviceNoticeCount: Int = 0,
)

/**
 * Holds a peer's display name together with a timestamp rendered as an ISO-style string.
 */
internal data class ContinuePrompt(
    val peerDisplayName: String,
    val lastOutgoingIso: String,
)

/**
 * Chat ViewModel for a single thread: message actions such as retry,
 * pinning, reactions, editing, forwarding, copying, view-once handling
 * and the self-destruct timer.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    @dagger.hilt.android.qualifiers.ApplicationContext private val appContext: android.content.Context,
    savedStateHandle: SavedStateHandle,
    private val messengerRepo: MessengerRepository,
    private val preferences: UserPreferences,
    private val identity: IdentityRepository,
    private val vaultRepo: io.sybera.qwing.data.repository.VaultRepository,
    private val memberKeyCache: io.sybera.qwing.data.network.MemberKeyCache,
) : ViewModel() {

    // A missing navigation argument yields an empty id rather than a crash, and the empty id then
    // flows into every repository call and the group check below.
    val contactId: String = savedStateHandle.get<String>("contactId") ?: ""
    // Builds the error text from the vault's current display limit on each call, so a changed
    // limit is picked up without recreating the ViewModel.
    private fun oversizedFileMessage(): String =
        "Files over " + vaultRepo.getMaxSharedUploadDisplayMb() + " MB are not supported yet"

    // Message stream for this thread; its current value is the snapshot that startEdit,
    // startForward and copyMessage search by id.
    private val messages = messengerRepo.observeMessages(contactId)

    // Current text of the input bar; startEdit fills it and cancelEdit empties it.
    private val inputText = MutableStateFlow("")

    // User-facing error text; the action handlers below write to it when a repository call throws.
    private val _errorMessage = MutableStateFlow<String?>(null)

    // Message being replied to; startEdit clears it so the reply banner and the edit banner never
    // show together.
    private val _replyingTo = MutableStateFlow<MessageUi?>(null)

    private val _editingMessage = MutableStateFlow<MessageUi?>(null)

    // Timer in seconds for outgoing messages; null means no timer.
    private val _selfDestructSecs = MutableStateFlow<Int?>(null)

    // Toggled by toggleViewOnce; starts false.
    private val _viewOnceArmed = MutableStateFlow(false)

    /** Pinned messages, ordered by pin time. */
    val pinnedMessages: StateFlow<List<MessageUi>> = messages
        .map { list -> list.filter { it.pinnedAt > 0L }.sortedBy { it.pinnedAt } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Non-null only between startForward and either cancelForward or a completed forwardTo.
    private val _forwardingMessage = MutableStateFlow<MessageUi?>(null)

    val forwardingMessage: StateFlow<MessageUi?> = _forwardingMessage.asStateFlow()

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
    private val isGroupThread: Boolean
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
        viewModelScope.launch {
            // Deleting for everyone sends the conversation id along with the message id, while a
            // local delete needs only the message id.
            if (forEveryone) {
                messengerRepo.deleteMessageForEveryone(contactId, messageId)
            } else {
                messengerRepo.deleteMessageLocally(messageId)
            }
        }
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
            // Only the message's plaintext content is forwarded; its media URI, reply preview and
            // reactions are not passed on.
            messengerRepo.forwardMessage(toContactId, msg.content)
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
}
