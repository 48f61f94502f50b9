/*
 * Request body pairing an encrypted profile string with an integer profileVersion.
 */
package io.sybera.qwing.data.remote

data class UpdateProfileRequest(
    val encryptedProfile: String,
    val profileVersion: Int
)
