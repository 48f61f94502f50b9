/*
 * Holds a group's values; equality compares all seven fields, and the three avatar fields default
 * to null.
 */
package io.sybera.qwing.domain.model

data class Group(
    val groupId: String,
    val name: String,
    val createdBy: String,
    val createdAt: Long,
    val avatarEmoji: String? = null,
    val avatarColor: String? = null,
    val avatarUrl: String? = null
)
