/*
 * Holds one call-log entry ready for display; the avatar fields stay null when no contact matched.
 */
package io.sybera.qwing.ui.screens.calls

data class CallLogUi(
    val id: String,
    val contactId: String,
    val displayName: String,
    val avatarEmoji: String? = null,
    val avatarColor: String? = null,
    val avatarUrl: String? = null,
    val isOutgoing: Boolean,
    val isVideo: Boolean,
    val missed: Boolean,
    val startedAt: Long,
    val duration: Int,
)
