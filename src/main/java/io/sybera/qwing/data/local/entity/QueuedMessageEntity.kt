package io.sybera.qwing.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Offline message queue entry, persisted for retry.
 */
@Entity(tableName = "offline_outbox")
data class QueuedMessageEntity(
    @PrimaryKey
    val id: String,
    val contactId: String,
    /** Encrypted envelope, used for retries without re-encrypting */
    @ColumnInfo(name = "encryptedEnvelopeJson") val encryptedEnvelope: String? = null,
    /**
     * Plaintext message content — cleared after encryption.
     * @deprecated Cleared after encryption -- never read from persistent storage
     */
    @Deprecated("Cleared after encryption — never read from persistent storage")
    @ColumnInfo(name = "inside_ct") val plaintext: String? = null,
    val state: String = "QUEUED",
    val retryCount: Int = 0,
    val nextRetryAt: Long? = null,
    @ColumnInfo(name = "enqueuedAt") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "lastRetryAt") val lastAttemptAt: Long? = null,
    @ColumnInfo(name = "lastError") val errorMessage: String? = null
)
