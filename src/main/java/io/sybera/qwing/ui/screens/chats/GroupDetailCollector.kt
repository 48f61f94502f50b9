/*
 * Treats each contact-list emission only as a trigger and ignores the list itself. It reloads the
 * group detail for contactId from the messenger repository and copies the name, avatar and member
 * data into the ChatViewModel's state.
 */
package io.sybera.qwing.ui.screens.chats

import android.util.Log
import io.sybera.qwing.domain.model.Contact
import kotlinx.coroutines.flow.FlowCollector

internal class GroupDetailCollector(private val viewModel: ChatViewModel) : FlowCollector<List<Contact>> {
    override suspend fun emit(value: List<Contact>) {
        try {
            val detail = viewModel.messengerRepo.loadGroupDetail(viewModel.contactId)
            // A null result leaves every earlier value in place.
            if (detail != null) {
                viewModel._contactName.value = detail.group.name
                viewModel._contactAvatarEmoji.value = detail.group.avatarEmoji
                viewModel._contactAvatarColor.value = detail.group.avatarColor
                viewModel._contactAvatarUrl.value = detail.group.avatarUrl
                viewModel._groupMemberNames.value = detail.memberNames
                viewModel._groupMemberAvatars.value = detail.memberAvatars
            }
        } catch (e: Exception) {
            // Failures are logged and caught here, so they do not end the flow collection.
            Log.w("ChatViewModel", "Failed to load group detail: ${e.message}")
        }
    }
}
