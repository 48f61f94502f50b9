/*
 * Holds one immutable snapshot of the group info screen, with member rows and pending join
 * requests kept as lists.
 */
package io.sybera.qwing.ui.screens.chats

/**
 * The defaults describe a group that is still loading and has no data yet.
 */
data class GroupInfoUiState(
    val loading: Boolean = true,
    val groupName: String = "",
    val avatarEmoji: String? = null,
    val avatarColor: String? = null,
    val avatarUrl: String? = null,
    val memberCount: Int = 0,
    val members: List<GroupMemberUi> = emptyList(),
    val isCreator: Boolean = false,
    val groupGone: Boolean = false,
    val joinApproval: Boolean = false,
    val pendingJoins: List<PendingJoinUi> = emptyList(),
)
