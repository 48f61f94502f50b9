/*
 * Room membership row, one per group and contact pair, whose role defaults to "member".
 */
package io.sybera.qwing.data.local.entity

import androidx.room.Entity

@Entity(tableName = "group_members", primaryKeys = ["groupId", "contactId"])
data class GroupMemberEntity(
    val groupId: String,
    val contactId: String,
    val role: String = "member",
    val addedAt: Long
)
