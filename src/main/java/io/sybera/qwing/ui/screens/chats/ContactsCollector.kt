/*
 * Copies the current chat partner's name and avatar fields from each contact-list emission into
 * the ChatViewModel's state. A list without that contact changes nothing.
 */
package io.sybera.qwing.ui.screens.chats

import io.sybera.qwing.domain.model.Contact
import kotlinx.coroutines.flow.FlowCollector

internal class ContactsCollector(private val viewModel: ChatViewModel) : FlowCollector<List<Contact>> {
    override suspend fun emit(value: List<Contact>) {
        val c = value.find { it.contactId == viewModel.contactId } ?: return
        // Falls back to the username, then to the first 8 characters of the id.
        viewModel._contactName.value = c.displayName ?: c.username ?: c.contactId.take(8)
        viewModel._contactAvatarEmoji.value = c.avatarEmoji
        viewModel._contactAvatarColor.value = c.avatarColor
        // A relative avatar path gets the server base prefixed, and a null path stays null.
        val fullUrl = c.avatarUrl?.let { "https://api-staging.chatservice.example$it" }
        viewModel._contactAvatarUrl.value = fullUrl
        viewModel._peerAvatar.value = ChatViewModel.PeerAvatar(c.avatarEmoji, c.avatarColor, fullUrl)
    }
}
