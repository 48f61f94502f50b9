/*
 * Room row recording when a contact was ejected from a group, at most one row per group and
 * contact pair.
 */
package io.sybera.qwing.data.local.entity

import androidx.room.Entity

@Entity(tableName = "group_ejected_members", primaryKeys = ["groupId", "contactId"])
data class GroupEjectedMemberEntity(
    val groupId: String,
    val contactId: String,
    val ejectedAt: Long
)
