/*
 * Defines each navigation destination as a route pattern string. Patterns with {name} placeholders
 * are matched against the strings their create builders produce. Some builders URL-encode the id
 * and others insert it as is. isValidContactId restricts ids to a fixed character set and length.
 */
package io.sybera.qwing.ui.navigation

import android.net.Uri

sealed class Route(val route: String) {
    object Auth : Route("auth")
    object ChatList : Route("chats")
    object Chat : Route("chat/{contactId}?openSearch={openSearch}") {
        /**
         * Uri.encode escapes spaces and reserved characters. For example, create("a b") gives
         * "chat/a%20b?openSearch=false".
         */
        fun create(contactId: String, openSearch: Boolean = false): String =
            "chat/${Uri.encode(contactId)}?openSearch=$openSearch"
    }
    object Contacts : Route("contacts")
    object AddContact : Route("contacts/add")
    object Settings : Route("settings")
    object RecoveryPhrase : Route("settings/recovery-phrase")
    object SetupRecoveryPhrase : Route("settings/setup-recovery-phrase")
    object MoveToDevice : Route("settings/move-to-device")
    object Vault : Route("vault")
    object Wallet : Route("wallet")
    object Calls : Route("calls")
    object Call : Route("call/{contactId}?isVideo={isVideo}") {
        /**
         * For example, create("alice", true) gives "call/alice?isVideo=true", with the id left
         * unencoded.
         */
        fun create(contactId: String, isVideo: Boolean = false) = "call/$contactId?isVideo=$isVideo"
    }
    object CreateGroup : Route("groups/create")
    object JoinGroup : Route("groups/join")
    object GroupInfo : Route("group-info/{groupId}") {
        fun create(groupId: String) = "group-info/${Uri.encode(groupId)}"
    }
    object ContactProfile : Route("contact-profile/{contactId}") {
        fun create(contactId: String) = "contact-profile/$contactId"
    }
    object SharedMedia : Route("shared-media/{contactId}?tab={tab}") {
        /**
         * The tab defaults to 0, so create("bob") gives "shared-media/bob?tab=0".
         */
        fun create(contactId: String, tab: Int = 0) = "shared-media/$contactId?tab=$tab"
    }
    /** QR Scanner screen. */
    object ScanQR : Route("contacts/scan")
    /** Archived chats screen. */
    object ArchivedChats : Route("chats/archived")
}

// ── Вспомогательные функции ──

/** Валидация id контакта (без префикса g:) — буквы/цифры/_/-, длина 1..128. */
internal fun isValidContactId(id: String): Boolean {
    // Only one leading "g:" is stripped. "g:team-1" becomes "team-1", which passes. A bare "g:"
    // becomes empty and fails the length check.
    val base = id.removePrefix("g:")
    // The length limit applies to the id after the prefix is removed, and the regex accepts only
    // ASCII letters, digits, underscore and hyphen.
    return base.length in 1..128 && base.matches(Regex("^[a-zA-Z0-9_\\-]+$"))
}
