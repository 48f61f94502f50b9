/*
 * Request body with a single username field, which may be null.
 */
package io.sybera.qwing.data.remote

data class UpdateUsernameRequest(
    val username: String?
)
