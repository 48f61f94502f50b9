package io.sybera.qwing.data.remote

/**
 * Response containing the generated tokens.
 */
data class GenerateTokensResponse(
    val tokens: List<GeneratedTokenDto>
)
