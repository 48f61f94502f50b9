/*
 * Bundles an identity key and a signed prekey with a one-time prekey that may be null, plus
 * optional profile fields.
 */
package io.sybera.qwing.data.remote

data class PrekeyBundleResponse(
    val identityKey: String,
    val username: String? = null,
    val encryptedProfile: String? = null,
    val profileVersion: Int = 0,
    val signedPrekey: SignedPrekeyDto,
    val oneTimePrekey: OneTimePrekeyDto?
)
