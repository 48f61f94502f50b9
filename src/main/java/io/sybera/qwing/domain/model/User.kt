/*
 * Holds one user as an immutable value, with a public key and its hash. The display name is
 * nullable, and the profile fields default to null.
 */
package io.sybera.qwing.domain.model

data class User(
    val id: String,
    val publicKey: String,
    val publicKeyHash: String,
    val displayName: String?,
    val username: String? = null,
    val avatarEmoji: String? = null,
    val avatarColor: String? = null
)
