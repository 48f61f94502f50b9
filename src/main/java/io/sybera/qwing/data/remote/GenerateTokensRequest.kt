package io.sybera.qwing.data.remote

// ---------------------------------------------------------------
// Token DTOs
// ---------------------------------------------------------------

/**
 * Request to generate [count] tokens.
 */
data class GenerateTokensRequest(
    val count: Int = 5
)
