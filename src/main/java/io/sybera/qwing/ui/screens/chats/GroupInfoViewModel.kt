package io.sybera.qwing.ui.screens.chats

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.data.repository.MessengerRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Group Info screen VM.
 *
 * Loads the group's metadata (name, emoji, colour, member list) from
 * [MessengerRepository], resolves each member's display name + avatar,
 * and exposes the mutation handlers the UI drives.
 *
 * The VM computes [GroupInfoUiState.isCreator] for the UI to gate its
 * affordances.
 */
@HiltViewModel
class GroupInfoViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val messengerRepo: MessengerRepository,
) : ViewModel() {

    companion object {
        private const val TAG = "GroupInfoVM"
        /**
         * Group size cap, enforced in the UI before the network call.
         */
        const val MAX_MEMBERS = 50
    }

    /**
     * The groupId nav argument is read once, so it stays fixed for the VM's lifetime.
     */
    val groupId: String = savedStateHandle["groupId"] ?: ""

    private val _state = MutableStateFlow(GroupInfoUiState())
    val state: StateFlow<GroupInfoUiState> = _state.asStateFlow()

    /** One-shot UI-side messages (rejected removals, errors). */
    private val _snackbar = MutableStateFlow<String?>(null)
    val snackbar: StateFlow<String?> = _snackbar.asStateFlow()

    /** Set to `true` after [leave] succeeds — the screen pops back. */
    private val _didLeave = MutableStateFlow(false)
    val didLeave: StateFlow<Boolean> = _didLeave.asStateFlow()

    // ─── Add-members sheet state ────────────────────────────────────
    val showAddSheet = MutableStateFlow(false)
    val addSearchQuery = MutableStateFlow("")
    private val _addSelectedIds = MutableStateFlow<Set<String>>(emptySet())
    val addSelectedIds: StateFlow<Set<String>> = _addSelectedIds.asStateFlow()
    private val _isAdding = MutableStateFlow(false)
    val isAdding: StateFlow<Boolean> = _isAdding.asStateFlow()

    /**
     * Roster ids cached so the add-picker can hide already-members.
     * Refreshed by [reload].
     */
    private val _currentMemberIds = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Contacts that aren't already members and aren't blocked, filtered
     * by search. Powers the add-picker. Built as a combine so any
     * contact-list change re-derives the picker rows.
     */
    val addableContacts: StateFlow<List<SelectableContact>> =
        combine(
            messengerRepo.observeContacts(),
            addSearchQuery,
            _currentMemberIds,
        ) { contacts, query, memberIds ->
            contacts
                .filter { it.contactId !in memberIds && !it.isBlocked }
                .map { c ->
                    SelectableContact(
                        contactId = c.contactId,
                        name = c.displayName?.takeIf { it.isNotBlank() }
                            ?: c.username?.takeIf { it.isNotBlank() }
                            ?: c.contactId.take(8),
                        avatarEmoji = c.avatarEmoji,
                        avatarColor = c.avatarColor,
                    )
                }
                .filter { row -> query.isBlank() || row.name.contains(query, ignoreCase = true) }
                .sortedBy { it.name.lowercase() }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyList())

    /**
     * StateFlow drops equal values, so the UI must clear the snackbar or the same message set
     * twice in a row won't show again.
     */
    fun clearSnackbar() { _snackbar.value = null }

    /**
     * Loading starts at construction, so the screen never has to trigger the first fetch itself.
     */
    init {
        reload()
    }

    /** Reload group + member list from the repository. Called after every mutation. */
    fun reload() {
        // A missing nav argument leaves groupId empty, so the screen goes straight to not-found
        // without any repository call.
        if (groupId.isBlank()) {
            _state.value = _state.value.copy(loading = false, groupGone = true)
            return
        }
        viewModelScope.launch {
            try {
                val detail = messengerRepo.loadGroupDetail(groupId) ?: run {
                    _state.value = _state.value.copy(loading = false, groupGone = true)
                    return@launch
                }
                val myId = messengerRepo.getLocalUserId()
                val roster = messengerRepo.groupRoster(groupId)
                // The null check matters: if both createdBy and localUserId were null, equality
                // alone would grant admin to a signed-out user.
                val isCreator = (detail.group.createdBy == myId) && myId != null
                // Members keep roster order. A member missing from memberNames falls back to the
                // first 8 characters of its id.
                val members = roster.map { m ->
                    val avatar = detail.memberAvatars[m.contactId]
                    GroupMemberUi(
                        contactId = m.contactId,
                        // Display name from the group detail. Falls back
                        // to first-8-of-id only when no name resolved.
                        name = detail.memberNames[m.contactId]
                            ?: m.contactId.take(8),
                        isAdmin = (m.role == "admin") || (m.contactId == detail.group.createdBy),
                        avatarEmoji = avatar?.emoji,
                        avatarColor = avatar?.color,
                        // Relative path; prepend the API origin so the
                        // image can be fetched.
                        photoUrl = avatar?.photoUrl?.let {
                            "https://api-staging.messenger.example$it"
                        },
                        isSelf = (m.contactId == myId),
                    )
                }
                // This feeds both addableContacts and the cap check in toggleAddSelection, so new
                // members drop out of the picker after each reload.
                _currentMemberIds.value = roster.map { it.contactId }.toSet()
                // Refresh the pending-join list along with the rest of
                // the screen state. The UI hides the section for
                // non-admins. Duplicate joiner ids are collapsed so the
                // same request isn't shown or processed twice.
                val pendingJoins = messengerRepo.pendingJoinRequests(groupId)
                    .distinctBy { it.joinerId }
                    .map { req ->
                        PendingJoinUi(
                            joinerId = req.joinerId,
                            name = messengerRepo.resolveDisplayName(req.joinerId),
                        )
                    }
                // A fresh state replaces every field. That includes an optimistic
                // joinApproval flip, which is overwritten with the repository's value.
                _state.value = GroupInfoUiState(
                    loading = false,
                    groupGone = false,
                    groupName = detail.group.name,
                    avatarEmoji = detail.group.avatarEmoji,
                    avatarColor = detail.group.avatarColor,
                    avatarUrl = detail.group.avatarUrl,
                    memberCount = detail.memberCount,
                    members = members,
                    isCreator = isCreator,
                    joinApproval = messengerRepo.groupJoinApprovalEnabled(groupId),
                    pendingJoins = pendingJoins,
                )
            } catch (e: Exception) {
                Log.e(TAG, "reload failed", e)
                // On failure only loading is cleared; any previously loaded group data stays on
                // screen.
                _state.value = _state.value.copy(loading = false)
                _snackbar.value = "Couldn't load group info"
            }
        }
    }

    /** Renames the group. */
    fun rename(newName: String) {
        val trimmed = newName.trim()
        // Blank names and names equal to the current one are ignored, with no network call.
        if (trimmed.isEmpty() || trimmed == _state.value.groupName) return
        viewModelScope.launch {
            try {
                messengerRepo.renameGroup(groupId, trimmed)
                reload()
            } catch (e: Exception) {
                Log.e(TAG, "rename failed", e)
                _snackbar.value = "Couldn't rename the group"
            }
        }
    }

    /**
     * Updates the group avatar with an emoji, a colour and an optional
     * JPEG photo.
     */
    fun setGroupAvatar(emoji: String?, color: String?, photoJpeg: ByteArray?) {
        viewModelScope.launch {
            try {
                messengerRepo.setGroupAvatar(groupId, emoji, color, photoJpeg)
                reload()
            } catch (e: Exception) {
                Log.e(TAG, "setGroupAvatar failed", e)
                _snackbar.value = "Couldn't update the group avatar"
            }
        }
    }

    // ─── Add-members sheet ──────────────────────────────────────────

    fun openAddSheet() {
        // Clearing the picks before showing the sheet keeps an earlier, abandoned selection from
        // carrying over.
        _addSelectedIds.value = emptySet()
        addSearchQuery.value = ""
        showAddSheet.value = true
    }

    fun dismissAddSheet() {
        showAddSheet.value = false
        _addSelectedIds.value = emptySet()
        addSearchQuery.value = ""
    }

    fun toggleAddSelection(contactId: String) {
        val cur = _addSelectedIds.value
        if (contactId in cur) {
            _addSelectedIds.value = cur - contactId
            return
        }
        // Enforce the cap before the user commits: refuse each pick once
        // the count would tip over MAX_MEMBERS. Already-members are
        // filtered out of the picker so they can't be added again anyway.
        if (_currentMemberIds.value.size + cur.size >= MAX_MEMBERS) {
            // The check runs before adding, so the total never exceeds MAX_MEMBERS. With 48
            // members, the first pick gives 49 and the second gives 50; a third is refused because
            // 48 + 2 >= 50.
            _snackbar.value = "A group can have at most $MAX_MEMBERS members"
            return
        }
        _addSelectedIds.value = cur + contactId
    }

    fun confirmAddMembers() {
        // Both the guard and the flag are set synchronously, before launching, so a double tap
        // can't send two add requests.
        if (_isAdding.value) return
        // The selection is snapshotted before launching, so later toggles can't change what is
        // sent or the count in the confirmation message.
        val picks = _addSelectedIds.value.toList()
        if (picks.isEmpty()) {
            dismissAddSheet(); return
        }
        _isAdding.value = true
        viewModelScope.launch {
            try {
                messengerRepo.addGroupMembers(groupId, picks)
                dismissAddSheet()
                reload()
                // reload() only launches its own coroutine, so this message is set before the
                // refreshed roster arrives.
                _snackbar.value = if (picks.size == 1) "1 member added"
                else "${picks.size} members added"
            } catch (e: Exception) {
                Log.e(TAG, "addGroupMembers failed", e)
                _snackbar.value = "Couldn't add members"
            } finally {
                _isAdding.value = false
            }
        }
    }

    /**
     * Removes a member. An [IllegalStateException] is treated as a
     * rejection and its message is surfaced; other failures show a
     * generic error.
     */
    fun removeMember(contactId: String) {
        viewModelScope.launch {
            try {
                messengerRepo.removeGroupMember(groupId, contactId)
                reload()
            } catch (e: IllegalStateException) {
                Log.w(TAG, "removeGroupMember rejected: ${e.message}")
                _snackbar.value = e.message ?: "Only the group creator can remove members"
            } catch (e: Exception) {
                Log.e(TAG, "removeGroupMember failed", e)
                _snackbar.value = "Couldn't remove member"
            }
        }
    }

    /** Leaves the group. */
    fun leave() {
        viewModelScope.launch {
            try {
                messengerRepo.leaveGroup(groupId)
                // didLeave is set only on success. No reload follows, because the screen pops
                // back.
                _didLeave.value = true
            } catch (e: Exception) {
                Log.e(TAG, "leaveGroup failed", e)
                _snackbar.value = "Couldn't leave the group"
            }
        }
    }

    // ─── Invite links + join approval ───────────────────────────────

    /**
     * Invite link for the group; null until [generateInviteLink]
     * resolves. A separate flag tracks the in-flight generate call so
     * the screen can show a spinner on the "Generate link" button.
     */
    private val _inviteLink = MutableStateFlow<String?>(null)
    val inviteLink: StateFlow<String?> = _inviteLink.asStateFlow()
    private val _isGeneratingLink = MutableStateFlow(false)
    val isGeneratingLink: StateFlow<Boolean> = _isGeneratingLink.asStateFlow()

    fun generateInviteLink() {
        // Taps during an in-flight generate call are ignored, and the finally block clears the
        // flag on success and failure alike.
        if (_isGeneratingLink.value) return
        _isGeneratingLink.value = true
        viewModelScope.launch {
            try {
                _inviteLink.value = messengerRepo.generateGroupInviteLink(groupId)
            } catch (e: Exception) {
                Log.e(TAG, "generateGroupInviteLink failed", e)
                _snackbar.value = "Couldn't create an invite link"
            } finally {
                _isGeneratingLink.value = false
            }
        }
    }

    /** Dismiss the invite-link sheet. */
    fun dismissInviteLink() { _inviteLink.value = null }

    /** Revokes the group's invite links. */
    fun revokeInviteLinks() {
        messengerRepo.revokeGroupInviteLinks(groupId)
        _snackbar.value = "Invite links revoked"
    }

    /** Toggles whether new members need approval to join. */
    fun setJoinApproval(on: Boolean) {
        // Optimistic UI flip; reload on failure so the toggle isn't
        // stuck visually out-of-sync with the actual flag.
        _state.value = _state.value.copy(joinApproval = on)
        viewModelScope.launch {
            try {
                messengerRepo.setGroupJoinApproval(groupId, on)
            } catch (e: Exception) {
                Log.e(TAG, "setGroupJoinApproval failed", e)
                _snackbar.value = "Couldn't update the join policy"
                // Reloading on failure restores the toggle to the repository's actual flag after
                // the optimistic flip.
                reload()
            }
        }
    }

    /** Approves a pending join request. */
    fun approveJoin(joinerId: String) {
        viewModelScope.launch {
            try {
                messengerRepo.approveJoinRequest(groupId, joinerId)
                reload()
            } catch (e: Exception) {
                Log.e(TAG, "approveJoinRequest failed", e)
                _snackbar.value = "Couldn't approve the request"
            }
        }
    }

    /** Rejects a pending join request. */
    fun rejectJoin(joinerId: String) {
        messengerRepo.rejectJoinRequest(groupId, joinerId)
        reload()
    }

}
