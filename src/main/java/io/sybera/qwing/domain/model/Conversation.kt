package io.sybera.qwing.domain.model

data class Conversation(
    val contactId: String,
    val contactName: String,
    val contactPublicKey: String?,
    val lastMessage: String?,
    val lastMessageTime: Long?,
    val unreadCount: Int = 0,
    val isPinned: Boolean = false,
    val isArchived: Boolean = false,
    val isOnline: Boolean = false,
    /** Default self-destruct timer, in seconds, for messages in this conversation. */
    val defaultSelfDestructSecs: Int? = null,
    val avatarEmoji: String? = null,
    val avatarColor: String? = null,
    val avatarUrl: String? = null,
    // 0 = no mute (default) · > 0 + < Long.MAX_VALUE = mute UNTIL this unix millis ·
    // Long.MAX_VALUE = mute forever. 0/null are treated as "not muted".
    val mutedUntil: Long? = null
) {
    /**
     * True when notifications / banners / sounds for this conversation are
     * suppressed.
     */
    fun isMuted(): Boolean {
        val until = mutedUntil ?: return false
        // Zero and any negative value both count as not muted.
        if (until <= 0L) return false
        // Checked explicitly, though Long.MAX_VALUE would also pass the time comparison below.
        if (until == MUTED_FOREVER) return true
        // A past timestamp reads as unmuted, so the result can change with the clock while this
        // object stays the same.
        return until > System.currentTimeMillis()
    }

    companion object {
        /** Sentinel for "Mute forever". */
        const val MUTED_FOREVER: Long = Long.MAX_VALUE
    }
}
