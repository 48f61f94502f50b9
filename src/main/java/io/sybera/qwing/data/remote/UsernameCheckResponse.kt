/*
 * Response with a single flag telling whether a username is available.
 */
package io.sybera.qwing.data.remote

data class UsernameCheckResponse(
    val available: Boolean
)
