package io.sybera.qwing.data

import android.util.Log
import io.sybera.qwing.data.local.QwingDatabase
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val TAG = "SelfDestructCleanup"
private const val CLEANUP_INTERVAL_MS = 30_000L

/**
 * Periodic background job that deletes expired self-destruct messages.
 *
 * The first cleanup runs immediately when started, then every
 * [CLEANUP_INTERVAL_MS].
 *
 * After a cleanup that deleted messages, runs `PRAGMA wal_checkpoint(TRUNCATE)`
 * to flush SQLite's Write-Ahead Log into the main DB file and truncate it.
 */
@Singleton
class SelfDestructCleanup @Inject constructor(
    private val db: QwingDatabase
) {
    /**
     * This flag is set once and never reset, so each instance launches the loop at most once.
     */
    private var started = false

    /**
     * Start the cleanup loop. Idempotent — calling multiple times is safe.
     *
     * @param scope Coroutine scope to run the loop in
     */
    fun start(scope: CoroutineScope) {
        if (started) return
        started = true

        scope.launch(Dispatchers.IO) {
            Log.d(TAG, "Self-destruct cleanup started")
            while (isActive) {
                try {
                    val deleted = db.messageDao().deleteExpiredSelfDestruct()
                    // The checkpoint is skipped when nothing was deleted, so an idle loop doesn't
                    // checkpoint every 30 seconds.
                    if (deleted > 0) {
                        Log.d(TAG, "Cleaned up $deleted expired messages")
                        // Flush and truncate the WAL after deleting
                        try {
                            db.openHelper.writableDatabase.query("PRAGMA wal_checkpoint(TRUNCATE)")
                                .use { it.moveToFirst() }
                        } catch (e: Exception) {
                            Log.w(TAG, "WAL checkpoint failed", e)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Cleanup error", e)
                }
                delay(CLEANUP_INTERVAL_MS)
            }
        }
    }
}
