/*
 * Holds a user lookup result; the profile fields default to null and version zero.
 */
package io.sybera.qwing.data.remote

data class UsernameLookupResponse(
    val id: String,
    val publicKey: String,
    val username: String?,
    val encryptedProfile: String? = null,
    val profileVersion: Int = 0
)
