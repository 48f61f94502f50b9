/*
 * Pairs a groupId with a contactId, plus role and addedAt; equality compares all four fields.
 */
package io.sybera.qwing.domain.model

data class GroupMember(
    val groupId: String,
    val contactId: String,
    val role: String,
    val addedAt: Long
)
