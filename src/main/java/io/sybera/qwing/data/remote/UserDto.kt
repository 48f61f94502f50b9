/*
 * User record; username and encryptedProfile default to null and profileVersion to 0.
 */
package io.sybera.qwing.data.remote

data class UserDto(
    val id: String,
    val publicKey: String,
    val publicKeyHash: String,
    val username: String? = null,
    val encryptedProfile: String? = null,
    val profileVersion: Int = 0
)
