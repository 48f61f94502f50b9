package io.sybera.qwing.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.sybera.qwing.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {

    /**
     * conversationId holds the contact id. Results are oldest first for display.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :contactId ORDER BY timestamp ASC")
    fun getMessages(contactId: String): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE id = :messageId")
    suspend fun getById(messageId: String): MessageEntity?

    /** Returns the most-recent `limit` messages in a conversation, oldest-first. */
    @Query("""
        SELECT * FROM (
            SELECT * FROM messages WHERE conversationId = :contactId
            ORDER BY timestamp DESC LIMIT :limit
        ) ORDER BY timestamp ASC
    """)
    /**
     * The inner query picks the newest limit rows and the outer one puts them back in
     * chronological order. For example, with 200 messages and limit 50, messages 151 to 200 come
     * back ascending.
     */
    suspend fun getRecentMessages(contactId: String, limit: Int = 50): List<MessageEntity>

    /**
     * REPLACE overwrites the row with the same id: edits, reactions and status changes are written
     * back as updated copies. Re-delivered messages go through insertIfAbsent instead.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: MessageEntity)

    /**
     * Status is free text. This DAO uses 'pending', 'sent', 'read' and 'opened'.
     */
    @Query("UPDATE messages SET status = :status WHERE id = :messageId")
    suspend fun updateStatus(messageId: String, status: String)

    @Query("UPDATE messages SET fileUri = :fileUri WHERE id = :messageId")
    suspend fun updateFileUri(messageId: String, fileUri: String)

    /** Idempotent insert for re-delivered messages; -1 when the id is already stored. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(message: MessageEntity): Long

    /** Atomic pending→sent transition.
     *  Only updates if the message is still "pending" — no-op otherwise. */
    @Query("UPDATE messages SET status = 'sent' WHERE id = :messageId AND status = 'pending'")
    suspend fun markSentIfPending(messageId: String): Int

    /** Batch-insert messages. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(messages: List<MessageEntity>)

    // ── Pinned messages ──────────────────────────────────────────────────────

    @Query("UPDATE messages SET isPinned = :pinned WHERE id = :messageId")
    suspend fun setPinned(messageId: String, pinned: Boolean)

    /**
     * At most the three newest pinned messages.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :contactId AND isPinned = 1 ORDER BY timestamp DESC LIMIT 3")
    fun observePinned(contactId: String): Flow<List<MessageEntity>>

    @Query("DELETE FROM messages WHERE id = :messageId")
    suspend fun delete(messageId: String)

    // ── Media counts ─────────────────────────────────────────────────────────

    @Query("SELECT COUNT(*) FROM messages WHERE conversationId = :contactId AND mimeType LIKE 'image/%'")
    suspend fun countImages(contactId: String): Int

    /**
     * Messages with a null mimeType are counted by neither this query nor countImages.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE conversationId = :contactId AND mimeType IS NOT NULL AND mimeType NOT LIKE 'image/%'")
    suspend fun countFiles(contactId: String): Int

    /**
     * This is a substring match, so https also counts, and a message holding several links counts
     * once.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE conversationId = :contactId AND text LIKE '%http%'")
    suspend fun countLinks(contactId: String): Int

    // ── Mark opened (view-once: delete content, keep metadata row) ───────────

    /** Marks a view-once message as opened: clears text/fileUri but keeps the row as "Opened". */
    @Query("UPDATE messages SET status = 'opened', selfDestructSecs = NULL, selfDestructAt = NULL, text = NULL, fileUri = NULL WHERE id = :messageId AND selfDestructSecs IS NOT NULL")
    suspend fun markViewOnceOpened(messageId: String): Int

    /** Anchors the shared self-destruct countdown for unread incoming timed messages
     *  in a conversation. */
    @Query("UPDATE messages SET selfDestructAt = :now WHERE conversationId = :contactId AND selfDestructSecs IS NOT NULL AND senderId != '' AND status != 'opened' AND status != 'read' AND selfDestructAt IS NULL")
    suspend fun anchorSelfDestructOnRead(contactId: String, now: Long)

    /** Anchors the self-destruct countdown for a single message. */
    @Query("UPDATE messages SET selfDestructAt = :now WHERE id = :messageId AND selfDestructSecs IS NOT NULL AND selfDestructAt IS NULL AND status != 'opened'")
    suspend fun anchorSelfDestructForMessage(messageId: String, now: Long)

    /**
     * Deletes timed messages whose expiry time has passed.
     * Returns the number deleted.
     */
    @Query("DELETE FROM messages WHERE selfDestructAt IS NOT NULL AND selfDestructAt + (selfDestructSecs * 1000) < :now")
    suspend fun deleteExpiredSelfDestruct(now: Long = System.currentTimeMillis()): Int

    /**
     * Deletes only message rows for the conversation.
     */
    @Query("DELETE FROM messages WHERE conversationId = :contactId")
    suspend fun deleteByContact(contactId: String)

    /**
     * % or _ inside query act as wildcards. An empty query matches every message with non-null
     * text, and rows with null text never match.
     */
    @Query("""
        SELECT * FROM messages
        WHERE conversationId = :contactId AND text LIKE '%' || :query || '%'
        ORDER BY timestamp DESC LIMIT 50
    """)
    /**
     * Returns at most the 50 newest matches.
     */
    suspend fun search(contactId: String, query: String): List<MessageEntity>
}
