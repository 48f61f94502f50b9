/*
 * Periodically asks AuthRepository to upload prekeys when needed. After a 30-second start delay,
 * it checks every ten minutes on the IO dispatcher for as long as the caller's scope stays active,
 * and it skips checks while no user is authenticated.
 */
package io.sybera.qwing.data

import android.util.Log
import io.sybera.qwing.data.repository.AuthRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val TAG = "PrekeyReplenish"
private const val CHECK_INTERVAL_MS = 10 * 60 * 1000L  // 10 min

@Singleton
class PrekeyReplenishManager @Inject constructor(
    private val authRepo: AuthRepository
) {

    /**
     * Start periodic prekey replenishment check.
     *
     * Every [CHECK_INTERVAL_MS], calls [AuthRepository.uploadPrekeysIfNeeded]
     * while the user is authenticated.
     */
    fun start(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            // Initial delay of 30 seconds before the first check
            delay(30_000)

            while (isActive) {
                try {
                    if (authRepo.isAuthenticated) {
                        authRepo.uploadPrekeysIfNeeded()
                    }
                } catch (e: Exception) {
                    // Errors are logged and swallowed so a failed check doesn't end the loop, and
                    // the next attempt waits the full interval.
                    Log.w(TAG, "Prekey replenishment check failed: ${e.message}")
                }
                delay(CHECK_INTERVAL_MS)
            }
        }
    }
}
