/*
 * Room access to the conversations table, where every query matches rows by contactId. The main
 * list hides archived rows and getArchived returns only those. Per-column updates change pin,
 * archive, mute, the default self-destruct time and the unread count without rewriting the row.
 * Inserts go through upsert, which replaces on conflict.
 */
package io.sybera.qwing.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.sybera.qwing.data.local.entity.ConversationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {

    /**
     * Pinned conversations come first, then the most recent lastMessageAt, with archived rows left
     * out.
     */
    @Query("SELECT * FROM conversations WHERE isArchived = 0 ORDER BY isPinned DESC, lastMessageAt DESC")
    fun getAll(): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations WHERE contactId = :contactId")
    suspend fun getById(contactId: String): ConversationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(conversation: ConversationEntity)

    @Query("UPDATE conversations SET isPinned = :pinned WHERE contactId = :contactId")
    suspend fun setPinned(contactId: String, pinned: Boolean)

    @Query("UPDATE conversations SET isArchived = :archived WHERE contactId = :contactId")
    suspend fun setArchived(contactId: String, archived: Boolean)

    @Query("UPDATE conversations SET isMuted = :muted WHERE contactId = :contactId")
    suspend fun setMuted(contactId: String, muted: Boolean)

    /**
     * Sets both columns in one statement, and a null until is stored as NULL next to the muted
     * flag.
     */
    @Query("UPDATE conversations SET mutedUntil = :until, isMuted = :muted WHERE contactId = :contactId")
    suspend fun setMutedUntil(contactId: String, until: Long?, muted: Boolean)

    @Query("SELECT * FROM conversations WHERE isArchived = 1 ORDER BY lastMessageAt DESC")
    fun getArchived(): Flow<List<ConversationEntity>>

    @Query("UPDATE conversations SET defaultSelfDestructSecs = :secs WHERE contactId = :contactId")
    suspend fun updateDefaultSelfDestruct(contactId: String, secs: Int?)

    @Query("UPDATE conversations SET unreadCount = 0 WHERE contactId = :contactId")
    suspend fun clearUnread(contactId: String)

    /**
     * Removes only the conversations row, while message rows are deleted through
     * MessageDao.deleteByContact.
     */
    @Query("DELETE FROM conversations WHERE contactId = :contactId")
    suspend fun delete(contactId: String)
}
