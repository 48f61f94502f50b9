/*
 * Pairs a joiner's id with a display name as plain immutable data.
 */
package io.sybera.qwing.ui.screens.chats

data class PendingJoinUi(
    val joinerId: String,
    val name: String,
)
