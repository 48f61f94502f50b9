/*
 * Room access to three tables, groups, group_members and group_ejected_members, with every member
 * query scoped by groupId. Group and member writes replace on conflict. setMembers swaps a group's
 * whole member list inside one transaction by deleting and then re-inserting. insertEjectedMember,
 * isEjected and clearEjectedMember keep a per-group record of ejected contacts, and
 * deleteAllEjectedMembers clears that record for a whole group.
 */
package io.sybera.qwing.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.sybera.qwing.data.local.entity.GroupEjectedMemberEntity
import io.sybera.qwing.data.local.entity.GroupEntity
import io.sybera.qwing.data.local.entity.GroupMemberEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {

    // ── Groups ───────────────────────────────────────────────────────────────

    @Query("SELECT * FROM `groups` ORDER BY createdAt DESC")
    fun getAll(): Flow<List<GroupEntity>>

    /**
     * The backticks quote groups, which SQLite treats as a keyword. Returns null when no group has
     * this id.
     */
    @Query("SELECT * FROM `groups` WHERE groupId = :groupId")
    suspend fun getById(groupId: String): GroupEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(group: GroupEntity)

    @Query("DELETE FROM `groups` WHERE groupId = :groupId")
    suspend fun delete(groupId: String)

    // ── Members ──────────────────────────────────────────────────────────────

    @Query("SELECT * FROM group_members WHERE groupId = :groupId")
    suspend fun getMembers(groupId: String): List<GroupMemberEntity>

    /**
     * Runs the same query as getMembers, but as a Flow that re-emits whenever group_members
     * changes.
     */
    @Query("SELECT * FROM group_members WHERE groupId = :groupId")
    fun members(groupId: String): kotlinx.coroutines.flow.Flow<List<GroupMemberEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMember(member: GroupMemberEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMembers(members: List<GroupMemberEntity>)

    @Query("DELETE FROM group_members WHERE groupId = :groupId AND contactId = :contactId")
    suspend fun deleteMember(groupId: String, contactId: String)

    @Query("DELETE FROM group_members WHERE groupId = :groupId")
    suspend fun deleteAllMembers(groupId: String)

    @androidx.room.Transaction
    suspend fun setMembers(groupId: String, members: List<GroupMemberEntity>) {
        // Deleting first drops members absent from the new list, and the transaction means no
        // reader sees the group half-rewritten.
        deleteAllMembers(groupId)
        // An empty list leaves the group with no member rows.
        insertMembers(members)
    }

    // ── Ejected members ───────────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEjectedMember(member: GroupEjectedMemberEntity)

    /**
     * Returns a row count rather than a Boolean, so callers treat any value above 0 as ejected.
     */
    @Query("SELECT COUNT(*) FROM group_ejected_members WHERE groupId = :groupId AND contactId = :contactId")
    suspend fun isEjected(groupId: String, contactId: String): Int

    @Query("DELETE FROM group_ejected_members WHERE groupId = :groupId AND contactId = :contactId")
    suspend fun clearEjectedMember(groupId: String, contactId: String)

    @Query("DELETE FROM group_ejected_members WHERE groupId = :groupId")
    suspend fun deleteAllEjectedMembers(groupId: String)
}
