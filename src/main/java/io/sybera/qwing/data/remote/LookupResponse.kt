/*
 * Pairs an id and public key with an optional username, optional profile data and a profile
 * version defaulting to zero.
 */
package io.sybera.qwing.data.remote

data class LookupResponse(
    val id: String,
    val publicKey: String,
    val username: String? = null,
    val encryptedProfile: String? = null,
    val profileVersion: Int = 0
)
