/*
 * Carries an access token, a refresh token, an optional expiry value and a UserDto.
 */
package io.sybera.qwing.data.remote

data class VerifyResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long? = null,
    val user: UserDto
)
