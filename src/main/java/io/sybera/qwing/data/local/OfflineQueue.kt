package io.sybera.qwing.data.local

import android.util.Log
import io.sybera.qwing.data.local.dao.OfflineQueueDao
import io.sybera.qwing.data.local.entity.QueueState
import io.sybera.qwing.data.local.entity.QueuedMessageEntity
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val TAG = "OfflineQueue"
private const val MAX_QUEUE_SIZE = 500
private const val BASE_RETRY_DELAY_MS = 2000L
private const val MAX_RETRIES = 10
private const val MIN_FLUSH_INTERVAL_MS = 2000L

/**
 * Caps the retry delay at two minutes.
 */
private const val MAX_RETRY_DELAY_MS = 120_000L

/**
 * Persistent outbox: encrypted envelopes wait here until [onSend] hands them over, with
 * exponential backoff between attempts and [onPermanentFailure] after [MAX_RETRIES] retries.
 */
@Singleton
class OfflineQueue @Inject constructor(private val dao: OfflineQueueDao) {

    /** Sends one entry; true when it was handed over. */
    var onSend: (suspend (QueuedMessageEntity) -> Boolean)? = null
    var onDelivered: (suspend (QueuedMessageEntity) -> Unit)? = null
    var onPermanentFailure: (suspend (QueuedMessageEntity, String?) -> Unit)? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var started = false

    /** Queues an envelope under [id], the id of its message row. Throws when the queue is full. */
    suspend fun enqueue(contactId: String, plaintext: String?, encryptedEnvelope: String?, id: String) {
        if (dao.getPending().first().size >= MAX_QUEUE_SIZE && dao.clearOldestFailed() == 0) {
            throw IllegalStateException("Offline queue full")
        }
        dao.insert(QueuedMessageEntity(id = id, contactId = contactId, encryptedEnvelope = encryptedEnvelope, plaintext = plaintext))
    }

    suspend fun clearForContact(contactId: String) = dao.clearForContact(contactId)

    /** Starts the flush loop once; entries left SENDING by an interrupted run are retried. */
    fun startFlushLoop() {
        if (started) return
        started = true
        scope.launch {
            dao.resetStuckSending()
            while (isActive) {
                try {
                    flush()
                } catch (e: Exception) {
                    Log.w(TAG, "Flush failed: ${e.message}")
                }
                delay(MIN_FLUSH_INTERVAL_MS)
            }
        }
    }

    /** One pass over the entries that are due at [now]. */
    internal suspend fun flush(now: Long = System.currentTimeMillis()) {
        val send = onSend ?: return
        for (msg in dao.getPending().first()) {
            if (msg.state == QueueState.SENDING || msg.state == QueueState.ACKED || msg.state == QueueState.FAILED) continue
            if ((msg.nextRetryAt ?: 0L) > now) continue
            dao.updateState(msg.id, QueueState.SENDING)
            val error = try {
                if (send(msg)) null else "send failed"
            } catch (e: Exception) {
                e.message ?: e.javaClass.simpleName
            }
            if (error == null) {
                dao.updateState(msg.id, QueueState.ACKED)
                onDelivered?.invoke(msg)
                continue
            }
            val retries = msg.retryCount + 1
            if (retries > MAX_RETRIES) {
                dao.updateStateWithRetry(msg.id, QueueState.FAILED, now, error)
                onPermanentFailure?.invoke(msg, error)
            } else {
                val backoff = minOf(BASE_RETRY_DELAY_MS shl (retries - 1), MAX_RETRY_DELAY_MS)
                dao.scheduleRetry(msg.id, QueueState.RETRYING, retries, now + backoff, now)
            }
        }
        dao.clearAcked()
    }
}
