/*
 * Declares a Hilt-injected singleton that holds the API, crypto, session, storage, peer-to-peer,
 * vault, contact and queue dependencies. It also keeps in-memory bookkeeping that lasts across
 * calls. That state is a callback, a volatile chat marker and cache, a mutex, a background
 * coroutine scope, and concurrent maps and sets keyed by strings, so several coroutines or threads
 * can touch it at once.
 */
package io.sybera.qwing.data.repository

import android.content.Context
import com.google.gson.Gson
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.SessionManager
import io.sybera.qwing.data.local.OfflineQueue
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.dao.DeliveryTokenDao
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.domain.model.Contact
import io.sybera.qwing.domain.model.Message
import io.sybera.qwing.p2p.P2PMessagingManager
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

@Singleton
class MessengerRepository @Inject constructor(
    private val api: QwingApi,
    private val crypto: CryptoProvider,
    private val sessionManager: SessionManager,
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase,
    private val p2pMessaging: P2PMessagingManager,
    private val vaultRepo: VaultRepository,
    private val deliveryTokenDao: DeliveryTokenDao,
    private val offlineQueue: OfflineQueue,
    private val contactRepo: ContactRepository,
    @ApplicationContext private val appContext: Context,
    private val gson: Gson,
) {
    /**
     * Nullable two-string callback that stays null until assigned, so any call through it has to
     * be null-safe.
     */
    private var onMediaKeyReceived: ((String, String) -> Unit)? = null

    @Volatile
    private var openChatId: String? = null

    /**
     * A coroutine Mutex suspends waiters instead of blocking them and is not reentrant, so a
     * holder must not lock it again.
     */
    private val fetchMutex = Mutex()

    /**
     * SupervisorJob keeps one failed child from cancelling the scope's other jobs, and
     * Dispatchers.IO runs them off the main thread.
     */
    private val bgScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val tokenBootstrapInFlight = ConcurrentHashMap.newKeySet<String>()
    private val tokenBootstrapCooldownUntil = ConcurrentHashMap<String, Long>()
    private val profileKeyBootstrapNextAt = ConcurrentHashMap<String, Long>()
    private val profileKeyBootstrapAttempts = ConcurrentHashMap<String, Int>()
    private val messageDecryptAttempts = ConcurrentHashMap<String, Int>()

    private val contactSessionSetupUntil = ConcurrentHashMap<String, Long>()

    private val sessionSetupSuppressCounts = ConcurrentHashMap<String, Int>()

    private val sessionSetupStickyMsgIds = java.util.Collections
        .newSetFromMap(ConcurrentHashMap<String, Boolean>())

    private val glareResentContacts = java.util.Collections
        .newSetFromMap(ConcurrentHashMap<String, Boolean>())

    private val glareObservedContacts = java.util.Collections
        .newSetFromMap(ConcurrentHashMap<String, Boolean>())

    private val glareKeeperSuppressCounts = ConcurrentHashMap<String, Int>()

    /**
     * Null here is different from an empty set, so readers can tell an unfilled cache from an
     * empty one.
     */
    @Volatile
    private var blockedIdsCache: Set<String>? = null

    private val processingIncomingIds = ConcurrentHashMap<String, Boolean>()
}
