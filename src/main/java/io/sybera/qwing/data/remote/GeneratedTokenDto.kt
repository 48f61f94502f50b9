package io.sybera.qwing.data.remote

/**
 * A single generated token.
 */
data class GeneratedTokenDto(
    val id: String,
    val token: String
)
