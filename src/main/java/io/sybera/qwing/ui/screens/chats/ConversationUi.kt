package io.sybera.qwing.ui.screens.chats

// ── UI Models ─────────────────────────────────────────────────────────────────

data class ConversationUi(
    val contactId   : String,
    val name        : String,
    val lastMessage : String,
    val time        : String,       // formatted display time
    val unreadCount : Int,
    val isPinned    : Boolean,
    val isOnline    : Boolean,
    val avatarInitials: String,
    val avatarEmoji : String? = null,
    val avatarColor : String? = null,
    val avatarUrl   : String? = null,
    val isGroup     : Boolean = false,
    val isMuted     : Boolean = false,
    val markedUnread: Boolean = false,
)
