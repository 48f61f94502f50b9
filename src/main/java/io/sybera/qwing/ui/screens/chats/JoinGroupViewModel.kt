package io.sybera.qwing.ui.screens.chats

import android.util.Log
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.sybera.qwing.data.repository.MessengerRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// Accepts a group invite: reads the invite arguments from the saved state
// and hands them to the repository on Accept.

class JoinGroupViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val messengerRepo: MessengerRepository,
) : ViewModel() {

    /**
     * Missing arguments become empty strings or 0L instead of throwing; isValid() rejects blank
     * ids, but a zero ts is passed through unchecked.
     */
    private val inviterHash: String = savedStateHandle.get<String>(ARG_INVITER_HASH).orEmpty()
    private val groupId:     String = savedStateHandle.get<String>(ARG_GROUP_ID).orEmpty()
    private val ts:          Long   = savedStateHandle.get<Long>(ARG_TS) ?: 0L

    /** Group name from the invite; falls back to "this group" when missing or blank. */
    val groupName: String = savedStateHandle.get<String>(ARG_GROUP_NAME).orEmpty().ifBlank { "this group" }

    private val _isJoining = MutableStateFlow(false)
    val isJoining: StateFlow<Boolean> = _isJoining.asStateFlow()

    /** Flips true once acceptGroupInvite returns. */
    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done.asStateFlow()

    /** Set if the link was malformed or the invite call threw. Null == all good. */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun clearError() { _error.value = null }

    /** Valid iff both the inviter hash and the group id are non-blank. */
    fun isValid(): Boolean = inviterHash.isNotBlank() && groupId.isNotBlank()

    fun accept() {
        // Makes repeated taps a no-op: nothing new starts while a join is in flight or after one
        // has succeeded.
        if (_isJoining.value || _done.value) return
        if (!isValid()) {
            _error.value = "This invite link is invalid."
            return
        }
        // Set before launch, so a second accept() made before the coroutine runs already sees it
        // and returns.
        _isJoining.value = true
        viewModelScope.launch {
            try {
                messengerRepo.acceptGroupInvite(
                    inviterHash = inviterHash,
                    groupId     = groupId,
                    name        = groupName,
                    ts          = ts,
                )
                _done.value = true
            } catch (e: Exception) {
                Log.e(TAG, "acceptGroupInvite failed", e)
                _error.value = "Couldn't join the group. Check your connection and try again."
            } finally {
                // Reset on both outcomes, so Accept can be retried after an error; after success
                // only done blocks it.
                _isJoining.value = false
            }
        }
    }

    /** Saved-state keys for the invite arguments. */
    companion object {
        const val ARG_INVITER_HASH = "inviteInviterHash"
        const val ARG_GROUP_ID     = "inviteGroupId"
        const val ARG_GROUP_NAME   = "inviteGroupName"
        const val ARG_TS           = "inviteTs"
        private const val TAG = "JoinGroupVM"
    }
}
