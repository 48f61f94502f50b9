/*
 * Request body pairing one signed prekey with a list of one-time prekeys.
 */
package io.sybera.qwing.data.remote

data class UploadPrekeysRequest(
    val signedPrekey: SignedPrekeyDto,
    val oneTimePrekeys: List<OneTimePrekeyDto>
)
