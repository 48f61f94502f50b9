/*
 * Keeps one session JSON per contact in SecurePrefs and a Mutex per contact, so a load-modify-save
 * sequence for one contact can run without another coroutine interleaving.
 */
package io.sybera.qwing.crypto

import io.sybera.qwing.data.local.SecurePrefs
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class SessionManager @Inject constructor(
    private val securePrefs: SecurePrefs
) {
    private val locks = ConcurrentHashMap<String, Mutex>()

    suspend fun <T> withSessionLock(contactId: String, block: suspend () -> T): T {
        // computeIfAbsent makes concurrent first calls share one Mutex; entries stay in the map
        // after clearSession.
        val mutex = locks.computeIfAbsent(contactId) { Mutex() }
        // Mutex isn't reentrant, so nesting withSessionLock for the same contact suspends forever.
        return mutex.withLock { block() }
    }

    fun loadSession(contactId: String): String? = securePrefs.getSessionData(contactId)

    fun saveSession(contactId: String, sessionJson: String) =
        securePrefs.setSessionData(contactId, sessionJson)

    fun clearSession(contactId: String) = securePrefs.removeSessionData(contactId)

    fun clearAllSessions() = securePrefs.clearAllSessions()
}
