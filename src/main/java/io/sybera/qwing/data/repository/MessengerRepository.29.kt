/*
 * Tracks which contacts still lack a profile key and retries key exchange with them, and sends and
 * receives wallet-address control messages. The two backoff maps hold shared in-memory state that
 * is read and updated only by the bootstrap loop and its clear helper. Incoming wallet addresses
 * are checked for format, and a version number decides whether the stored address is kept,
 * replaced or cleared.
 */
package io.sybera.qwing.data.repository

import android.os.SystemClock
import android.util.Log
import com.google.gson.Gson
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * One instance means one shared pair of backoff maps; they live only in memory, so every contact
 * starts from attempt one after the process restarts.
 */
@Singleton
class MessengerRepository @Inject constructor(
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase,
    private val gson: Gson
) {
    // Per contact: earliest elapsedRealtime at which the next profile-key bootstrap attempt may run.
    private val profileKeyBootstrapNextAt = ConcurrentHashMap<String, Long>()

    // Per contact: number of profile-key bootstrap attempts made so far.
    private val profileKeyBootstrapAttempts = ConcurrentHashMap<String, Int>()

    companion object {
        private const val TAG = "MessengerRepo"
        private const val CONTROL_WALLET_ADDRESS = "wallet"
    }

    /**
     * @return true if any contact that is neither deleted nor blocked has no profile key.
     */
    suspend fun hasContactsWithoutProfileKey(): Boolean {
        // Contacts come from a one-shot snapshot of the DAO flow via first(), so later changes are
        // not seen by this call.
        val deletedIds = securePrefs.getDeletedContactIds()
        return db.contactDao().getAll().first().any {
            // Skip deleted contacts.
            if (it.contactId in deletedIds) return@any false
            // Skip blocked users only.
            if (it.isBlocked) return@any false
            it.profileKey == null
        }
    }

    /**
     * For every contact missing a valid profile key, send our key + request theirs.
     * Attempts per contact are spaced out by a growing backoff.
     */
    suspend fun bootstrapMissingProfileKeys() {
        val contacts = db.contactDao().getAll().first()
        val deletedIds = securePrefs.getDeletedContactIds()
        for (contact in contacts) {
            if (contact.contactId in deletedIds) continue
            if (contact.isBlocked) continue
            // Resetting here means a contact that later loses its key starts over at attempt one,
            // not at the old backoff.
            if (contact.profileKey != null) {
                clearProfileKeyBootstrapBackoff(contact.contactId)
                continue
            }
            // elapsedRealtime is monotonic, so changing the wall clock cannot shorten or stretch
            // the backoff.
            val now = SystemClock.elapsedRealtime()
            // compute() gives an atomic read-modify-write per key.
            var shouldRun = false
            // Example: first call, the entry is null so the time is 0; now >= 0, so the attempt
            // count becomes 1 and the next time is set to now plus the backoff for attempt 1. A
            // later call before that time returns the stored value unchanged and leaves shouldRun
            // false.
            profileKeyBootstrapNextAt.compute(contact.contactId) { _, currentValue ->
                val at = currentValue ?: 0L
                if (now >= at) {
                    shouldRun = true
                    // merge starts the count at 1 or adds one to the existing count, so attempts
                    // grows by one for each run.
                    val attempts = profileKeyBootstrapAttempts.merge(contact.contactId, 1) { old, _ -> old + 1 } ?: 1
                    now + profileKeyBootstrapBackoffMs(attempts)
                } else at
            }
            if (!shouldRun) continue
            // The next-attempt time is already set before sending, so a failed send still waits
            // out the full backoff.
            try {
                sendProfileKey(contact.contactId)
                sendProfileKeyRequest(contact.contactId)
                Log.d(TAG, "Profile-key retry + request sent to ${contact.contactId.take(8)}")
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Profile-key retry failed for ${contact.contactId.take(8)}: ${e.message}")
                // Keep backoff; next tick tries again later.
            }
        }
    }

    private fun clearProfileKeyBootstrapBackoff(contactId: String) {
        profileKeyBootstrapNextAt.remove(contactId)
        profileKeyBootstrapAttempts.remove(contactId)
    }

    /**
     * Send our wallet address to a contact if wallet is enabled and an address exists.
     * No-op if wallet is disabled or no address is cached.
     */
    suspend fun sendWalletAddress(contactId: String) {
        if (!securePrefs.getWalletEnabled()) return
        // Sends nothing when no address is stored; the version is sent with the address so
        // receivers can reject older updates.
        val address = securePrefs.getWalletAddress() ?: return
        val version = securePrefs.getWalletAddressVersion()
        sendWalletAddressControl(contactId, address, version)
    }

    /**
     * Send a wallet address control message to a specific contact.
     * Pass empty address to clear.
     */
    private suspend fun sendWalletAddressControl(contactId: String, address: String, version: Int) {
        try {
            // The JSON object carries the type tag, the address and the version; the receiver
            // reads "addr" and "version".
            val payload = gson.toJson(
                mapOf(
                    "_t" to CONTROL_WALLET_ADDRESS,
                    "addr" to address,
                    "version" to version
                )
            )
            sendControlMessage(contactId, payload)
            Log.d(TAG, "Wallet address v$version sent to ${contactId.take(8)}")
        } catch (e: Exception) {
            Log.w(TAG, "Wallet address send failed for ${contactId.take(8)}: ${e.message}")
        }
    }

    /**
     * Handle incoming wallet address update from a contact.
     * Validates the address format and stores it if the version is newer.
     * Empty address clears the contact's wallet.
     */
    private suspend fun handleWalletAddress(parsed: StructuredContent, contactId: String) {
        val json = parsed.json ?: return
        val addr = json.get("addr")?.asString ?: return
        // A missing version counts as 0, so it can never replace an address stored with a version
        // of 0 or higher.
        val version = json.get("version")?.asInt ?: 0

        val contact = db.contactDao().getById(contactId) ?: return

        // Empty address = unpair/clear
        if (addr.isEmpty()) {
            // A clear must be strictly newer; with the stored version at 3, a clear at version 3
            // is ignored.
            if (version > contact.walletAddressVersion) {
                db.contactDao().clearWalletAddress(contactId, version)
                Log.d(TAG, "Wallet address cleared (v$version) for ${contactId.take(8)}")
            }
            return
        }

        // Validate address format
        if (!addr.matches(Regex("^0x[0-9a-fA-F]{40}$"))) {
            Log.w(TAG, "handleWalletAddress: invalid address from ${contactId.take(8)}")
            return
        }

        // Only accept if version is newer (or first address)
        if (contact.walletAddress != null && version <= contact.walletAddressVersion) {
            Log.d(TAG, "handleWalletAddress: stale v$version <= ${contact.walletAddressVersion}, ignoring")
            return
        }

        db.contactDao().updateWalletAddress(contactId, addr, version)
        Log.d(TAG, "Wallet address v$version stored for ${contactId.take(8)}")
    }
}
