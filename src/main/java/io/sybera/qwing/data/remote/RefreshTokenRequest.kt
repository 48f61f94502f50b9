package io.sybera.qwing.data.remote

/** Request body for the token refresh endpoint */
data class RefreshTokenRequest(
    val refreshToken: String
)
