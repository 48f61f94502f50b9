package io.sybera.qwing.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Offline message queue entry, persisted for retry.
 */
@Entity(tableName = "queued_messages")
data class QueuedMessageEntity(
    @PrimaryKey
    val id: String,
    val contactId: String,
    /** Encrypted envelope, used for retries without re-encrypting */
    val encryptedEnvelope: String? = null,
    /**
     * Plaintext message content — cleared after encryption.
     * @deprecated Cleared after encryption -- never read from persistent storage
     */
    @Deprecated("Cleared after encryption — never read from persistent storage")
    val plaintext: String? = null,
    val state: String = "QUEUED",
    val retryCount: Int = 0,
    val nextRetryAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val lastAttemptAt: Long? = null,
    val errorMessage: String? = null
)
