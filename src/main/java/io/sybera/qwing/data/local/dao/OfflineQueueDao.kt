package io.sybera.qwing.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.sybera.qwing.data.local.entity.QueuedMessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineQueueDao {
    /**
     * REPLACE means inserting a message whose id already exists overwrites that row instead of
     * adding a second one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(msg: QueuedMessageEntity)

    /** All queued messages, in every state, oldest first. */
    @Query("SELECT * FROM offline_outbox ORDER BY enqueuedAt ASC")
    fun getPending(): Flow<List<QueuedMessageEntity>>

    /**
     * Same oldest-first order as getPending, limited to one contact; every state is included.
     */
    @Query("SELECT * FROM offline_outbox WHERE contactId = :contactId ORDER BY enqueuedAt ASC")
    fun getByContact(contactId: String): Flow<List<QueuedMessageEntity>>

    @Query("SELECT * FROM offline_outbox WHERE id = :id")
    suspend fun getById(id: String): QueuedMessageEntity?

    @Query("UPDATE offline_outbox SET state = :state WHERE id = :id")
    suspend fun updateState(id: String, state: String)

    /**
     * retryCount is incremented inside SQL rather than passed in, so each call adds exactly one. A
     * null error writes NULL and clears the previous lastError.
     */
    @Query("UPDATE offline_outbox SET state = :state, retryCount = retryCount + 1, lastRetryAt = :now, lastError = :error WHERE id = :id")
    suspend fun updateStateWithRetry(id: String, state: String, now: Long, error: String? = null)

    /** Schedule a retry: set the state, retryCount and the time of the next attempt. */
    @Query("UPDATE offline_outbox SET state = :state, retryCount = :retryCount, nextRetryAt = :nextRetryAt, lastRetryAt = :now WHERE id = :id")
    suspend fun scheduleRetry(id: String, state: String, retryCount: Int, nextRetryAt: Long, now: Long)

    /** Replace the plaintext inside_ct with the encrypted envelope. */
    @Query("UPDATE offline_outbox SET encryptedEnvelopeJson = :envelope, inside_ct = NULL WHERE id = :id")
    suspend fun setEncrypted(id: String, envelope: String)

    @Query("DELETE FROM offline_outbox WHERE id = :id")
    suspend fun delete(id: String)

    @Query("DELETE FROM offline_outbox WHERE state = 'ACKED'")
    suspend fun clearAcked()

    /**
     * The comparison is strict: with the default 10, a FAILED row with retryCount 10 is kept and
     * one with 11 or more is deleted.
     */
    @Query("DELETE FROM offline_outbox WHERE state = 'FAILED' AND retryCount > :maxRetries")
    suspend fun clearFailed(maxRetries: Int = 10)

    /**
     * Evict exactly one oldest FAILED entry.
     * Returns the number of rows deleted (0 or 1). Uses id-subquery because SQLite does not
     * support LIMIT on DELETE without SQLITE_ENABLE_UPDATE_DELETE_LIMIT.
     */
    @Query("DELETE FROM offline_outbox WHERE id = (SELECT id FROM offline_outbox WHERE state = 'FAILED' ORDER BY enqueuedAt ASC LIMIT 1)")
    suspend fun clearOldestFailed(): Int

    @Query("DELETE FROM offline_outbox WHERE contactId = :contactId")
    suspend fun clearForContact(contactId: String)

    @Query("DELETE FROM offline_outbox")
    suspend fun clearAll()

    /**
     * Counts only PENDING rows, unlike getPending, which emits rows in every state.
     */
    @Query("SELECT COUNT(*) FROM offline_outbox WHERE state = 'PENDING'")
    fun pendingCount(): Flow<Int>

    /**
     * Any row stuck in SENDING is reset to PENDING so it retries.
     */
    @Query("UPDATE offline_outbox SET state = 'PENDING', lastError = 'recovered from interrupted send' WHERE state = 'SENDING'")
    suspend fun resetStuckSending(): Int
}
