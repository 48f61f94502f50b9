/*
 * Builds the recent-calls list by joining up to 100 stored call-log rows with the contact list and
 * mapping each row to a CallLogUi with a resolved name and avatar. The joined list is rebuilt
 * whenever either source emits and is exposed as a StateFlow in the ViewModel's scope.
 */
package io.sybera.qwing.ui.screens.calls

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import io.sybera.qwing.data.local.dao.CallLogDao
import io.sybera.qwing.data.repository.MessengerRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class CallHistoryViewModel @Inject constructor(
    private val callLogDao: CallLogDao,
    private val messengerRepo: MessengerRepository,
) : ViewModel() {

    /**
     * Starts as an empty list. Upstream collection stops 5 seconds after the last subscriber
     * leaves, so a short gap keeps it running.
     */
    val calls: StateFlow<List<CallLogUi>> = callLogDao.getRecent(100)
        .combine(messengerRepo.observeContacts()) { entities, contacts ->
            val byId = contacts.associateBy { it.contactId }
            // Output keeps the DAO's order. A row with no matching contact still appears, with
            // null avatar fields.
            entities.map { e ->
                val contact = byId[e.contactId]
                // Name falls back from a non-blank display name to a non-blank username, then to
                // the id's first 8 characters: id "a1b2c3d4e5" gives "Contact a1b2c3d4". A present
                // avatarUrl gets a fixed host prefix.
                CallLogUi(
                    id           = e.id,
                    contactId    = e.contactId,
                    displayName  = contact?.displayName?.takeIf { it.isNotBlank() }
                        ?: contact?.username?.takeIf { it.isNotBlank() }
                        ?: "Contact ${e.contactId.take(8)}",
                    avatarEmoji  = contact?.avatarEmoji,
                    avatarColor  = contact?.avatarColor,
                    avatarUrl    = contact?.avatarUrl?.let { "https://api-staging.messenger.example$it" },
                    isOutgoing   = e.isOutgoing,
                    isVideo      = e.isVideo,
                    missed       = e.missed,
                    startedAt    = e.startedAt,
                    duration     = e.duration,
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
}
