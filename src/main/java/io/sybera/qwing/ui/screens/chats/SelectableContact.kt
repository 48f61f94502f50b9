/*
 * Value holder for a contact id and name, plus nullable avatar emoji and colour.
 */
package io.sybera.qwing.ui.screens.chats

data class SelectableContact(
    val contactId: String,
    val name: String,
    val avatarEmoji: String?,
    val avatarColor: String?
)
