/*
 * Data class carrying one non-null avatarUrl string from an avatar upload response.
 */
package io.sybera.qwing.data.remote

data class AvatarUploadResponse(
    val avatarUrl: String
)
