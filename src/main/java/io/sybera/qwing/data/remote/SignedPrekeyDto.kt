/*
 * Carries a signed prekey as an integer prekeyId plus two string fields.
 */
package io.sybera.qwing.data.remote

data class SignedPrekeyDto(
    val prekeyId: Int,
    val kyberPublicKey: String,
    val dilithiumSignature: String
)
