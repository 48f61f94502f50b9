/*
 * Contact record holding separate id and contactId strings, a public key, optional profile, avatar
 * and wallet fields, and verified, on-hold and blocked flags that default to false.
 */
package io.sybera.qwing.domain.model

data class Contact(
    val id: String,
    val contactId: String,
    val publicKey: String,
    val displayName: String?,
    val addedAt: Long,
    val isVerified: Boolean = false,
    val isOnHold: Boolean = false,
    val username: String? = null,
    val avatarEmoji: String? = null,
    val avatarColor: String? = null,
    val avatarUrl: String? = null,
    val walletAddress: String? = null,
    val isBlocked: Boolean = false
)
