/*
 * Pairs an integer prekey id with a Kyber public key kept as a string.
 */
package io.sybera.qwing.data.remote

data class OneTimePrekeyDto(
    val prekeyId: Int,
    val kyberPublicKey: String
)
