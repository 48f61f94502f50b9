package io.sybera.qwing.ui.screens.chats

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.sybera.qwing.data.repository.MessengerRepository
import io.sybera.qwing.domain.model.Contact
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backs the create-group screen: collects the group name, the contact
 * selection and a staged avatar, then creates the group through
 * [MessengerRepository.createGroup] and, when an avatar is staged, sets it
 * on the new group before publishing the created group id.
 */
class CreateGroupViewModel @Inject constructor(
    private val messengerRepo: MessengerRepository,
) : ViewModel() {

    companion object {
        private const val TAG = "CreateGroupVM"

        /** Hard member cap for a new group. */
        const val MAX_MEMBERS = 50
    }

    /** A staged group avatar: an emoji, a color and an optional photo. */
    data class PickedAvatar(
        val emoji: String?,
        val color: String?,
        val photo: ByteArray?,
    )

    val groupName = MutableStateFlow("")
    val searchQuery = MutableStateFlow("")

    /** Group-level join approval — default off. */
    val joinApproval = MutableStateFlow(false)

    private val _selectedIds = MutableStateFlow<Set<String>>(emptySet())
    val selectedIds: StateFlow<Set<String>> = _selectedIds.asStateFlow()

    private val _isCreating = MutableStateFlow(false)
    val isCreating: StateFlow<Boolean> = _isCreating.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /** Set once createGroup succeeded. */
    private val _createdGroupId = MutableStateFlow<String?>(null)
    val createdGroupId: StateFlow<String?> = _createdGroupId.asStateFlow()

    /** Selectable contacts: blocked ones hidden, filtered by the live search
     *  query, alphabetically by display name. */
    val contacts: StateFlow<List<SelectableContact>> =
        combine(messengerRepo.observeContacts(), searchQuery) { rows, query ->
            rows.filter { !it.isBlocked }
                .map { it.toSelectable() }
                .filter {
                    // A blank or whitespace-only query matches every contact.
                    query.isBlank() ||
                        it.name.contains(query, ignoreCase = true)
                }
                .sortedBy { it.name.lowercase() }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Enabled CTA: a name plus at least one selected contact. */
    val canCreate: StateFlow<Boolean> =
        combine(groupName, _selectedIds) { name, ids ->
            name.trim().isNotEmpty() && ids.isNotEmpty()
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /** Staged avatar — picked before the group exists, applied at create. */
    private val _pickedAvatar = MutableStateFlow<PickedAvatar?>(null)
    val pickedAvatar: StateFlow<PickedAvatar?> = _pickedAvatar

    fun setJoinApproval(on: Boolean) {
        joinApproval.value = on
    }

    fun clearError() {
        _errorMessage.value = null
    }

    /** Select/deselect a member row; at most [MAX_MEMBERS] can be picked. */
    fun toggle(contactId: String) {
        val current = _selectedIds.value
        if (contactId in current) {
            _selectedIds.value = current - contactId
        } else if (current.size >= MAX_MEMBERS) {
            _errorMessage.value =
                "A group can have at most $MAX_MEMBERS members"
        } else {
            _selectedIds.value = current + contactId
        }
    }

    fun setPickedAvatar(emoji: String?, color: String?, photo: ByteArray?) {
        _pickedAvatar.value = PickedAvatar(emoji, color, photo)
    }

    /** Creates the group and, when one is staged, sets its avatar — a failed
     *  avatar step is ignored, so it never fails the group creation. */
    fun create() {
        // Re-entry guard: a second tap while a create is running returns here, so one tap creates
        // at most one group.
        if (_isCreating.value) return
        // The trimmed name is what gets sent, so a whitespace-only name is rejected here, matching
        // canCreate.
        val name = groupName.value.trim()
        val ids = _selectedIds.value.toList()
        if (name.isEmpty()) {
            _errorMessage.value = "Name the group first"
            return
        }
        if (ids.isEmpty()) {
            _errorMessage.value = "Pick at least one contact"
            return
        }
        _isCreating.value = true
        viewModelScope.launch {
            try {
                val group = messengerRepo.createGroup(name, ids, joinApproval.value)
                // The avatar is set only after the group exists, because it needs the new group
                // id. runCatching discards any avatar failure, so the group still counts as
                // created.
                _pickedAvatar.value?.let { pick ->
                    runCatching {
                        messengerRepo.setGroupAvatar(
                            groupId = group.groupId,
                            emoji = pick.emoji,
                            color = pick.color,
                            photoJpeg = pick.photo,
                        )
                    }
                }
                // Published last, after the avatar attempt, so observers of this id see the group
                // with its avatar already tried.
                _createdGroupId.value = group.groupId
            } catch (e: Exception) {
                Log.e(TAG, "createGroup failed", e)
                // The exception message is shown as is, with a fixed text when it is null.
                _errorMessage.value = e.message ?: "Couldn't create the group"
            } finally {
                // Always cleared, on success or failure, so the create action becomes available
                // again after an error.
                _isCreating.value = false
            }
        }
    }

    /**
     * Fallback order: display name, then username, then the first 8 characters of contactId. For
     * example, a contact with no names and id "abcdef123456" is listed and sorted as "abcdef12".
     */
    private fun Contact.toSelectable(): SelectableContact = SelectableContact(
        contactId = contactId,
        name = displayName?.takeIf { it.isNotBlank() }
            ?: username?.takeIf { it.isNotBlank() }
            ?: contactId.take(8),
        avatarEmoji = avatarEmoji,
        avatarColor = avatarColor,
    )
}
