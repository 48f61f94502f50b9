/*
 * Room row for a group, keyed by groupId, whose three avatar fields are nullable and default to
 * null.
 */
package io.sybera.qwing.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "groups")
data class GroupEntity(
    @PrimaryKey val groupId: String,
    val name: String,
    val createdBy: String,
    val createdAt: Long,
    val avatarEmoji: String? = null,
    val avatarColor: String? = null,
    val avatarUrl: String? = null
)
