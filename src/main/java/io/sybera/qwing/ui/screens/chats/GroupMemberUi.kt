package io.sybera.qwing.ui.screens.chats

/** One member row in the group info state. */
data class GroupMemberUi(
    val contactId: String,
    val name: String,
    val isAdmin: Boolean,
    val avatarEmoji: String?,
    val avatarColor: String?,
    val photoUrl: String?,
    val isSelf: Boolean,
)
