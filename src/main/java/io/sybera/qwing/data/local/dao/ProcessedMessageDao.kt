/*
 * Room data-access interface over processed_messages, looked up by messageId: insertIgnore records
 * a message at most once, exists checks for it, delete removes one, and deleteOlderThan prunes
 * rows by processedAt.
 */
package io.sybera.qwing.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.sybera.qwing.data.local.entity.ProcessedMessageEntity

@Dao
interface ProcessedMessageDao {
    /** Returns row id if inserted, -1 if already exists (OnConflict.IGNORE). */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(message: ProcessedMessageEntity): Long

    /**
     * EXISTS yields 0 or 1, which Room maps to false or true.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM processed_messages WHERE messageId = :id)")
    suspend fun exists(id: String): Boolean

    @Query("DELETE FROM processed_messages WHERE messageId = :id")
    suspend fun delete(id: String)

    /**
     * The comparison is strict, so a row whose processedAt equals cutoff is kept.
     */
    @Query("DELETE FROM processed_messages WHERE processedAt < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long)
}
