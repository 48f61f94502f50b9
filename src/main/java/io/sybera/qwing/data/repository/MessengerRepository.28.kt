package io.sybera.qwing.data.repository

import com.google.gson.Gson
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class MessengerRepository @Inject constructor(
    internal val securePrefs: SecurePrefs,
    internal val db: QwingDatabase,
    private val gson: Gson
) {
    // ═══ Profile Key — outbound to a single contact ═══
    //
    // Failures inside sendProfileKeyControl are logged, never rethrown.
    suspend fun sendProfileKey(contactId: String) {
        if (contactId in securePrefs.getDeletedContactIds()) return
        // Hard intent: don't dispatch when peer is blocked.
        if (db.contactDao().getById(contactId)?.isBlocked == true) return
        val key = securePrefs.getProfileKey() ?: return
        val version = securePrefs.getProfileVersion()
        sendProfileKeyControl(contactId, key, version)
    }

    // Ask a contact to send us their profile key.
    suspend fun sendProfileKeyRequest(contactId: String) {
        if (contactId in securePrefs.getDeletedContactIds()) return
        // Hard intent: don't dispatch when peer is blocked.
        if (db.contactDao().getById(contactId)?.isBlocked == true) return
        // Send a lightweight control message requesting their profile key.
        val payload = gson.toJson(mapOf("_t" to "pkreq"))
        sendControlMessage(contactId, payload)
    }

    // Raw profile key send — uses explicit key/version, bypasses securePrefs.
    private suspend fun sendProfileKeyControl(contactId: String, key: ByteArray, version: Int) {
        try {
            val keyB64 = android.util.Base64.encodeToString(key, android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)
            val payload = gson.toJson(mapOf(
                "_t" to "pk",
                "key" to keyB64,
                "version" to version
            ))
            sendControlMessage(contactId, payload)
            android.util.Log.d("MessengerRepo", "Profile key v$version sent to ${contactId.take(8)}")
        } catch (e: Exception) {
            android.util.Log.w("MessengerRepo", "Profile key send failed for ${contactId.take(8)}: ${e.message}")
        }
    }

    // Send profile key to all non-deleted, non-blocked contacts.
    suspend fun broadcastProfileKey() {
        val key = securePrefs.getProfileKey() ?: return
        val version = securePrefs.getProfileVersion()
        db.contactDao().getAll().first().forEach { contact ->
            if (contact.contactId !in securePrefs.getDeletedContactIds() && !contact.isBlocked) {
                sendProfileKeyControl(contact.contactId, key, version)
            }
        }
    }

    // ═══ Wallet address broadcast (control message) ═══
    //
    // Fans out a control message to every non-deleted, non-blocked contact
    // announcing the wallet address.
    suspend fun broadcastWalletAddress() {
        // Hard intent: if wallet isn't enabled locally, never broadcast.
        if (!securePrefs.getWalletEnabled()) return
        val address = securePrefs.getWalletAddress() ?: return
        val version = securePrefs.getWalletAddressVersion()
        db.contactDao().getAll().first().forEach { contact ->
            if (contact.contactId !in securePrefs.getDeletedContactIds() && !contact.isBlocked) {
                sendWalletAddressControl(contact.contactId, address, version)
            }
        }
    }

    /**
     * Bump the wallet address version and broadcast an empty-string control
     * message to every (non-deleted, non-blocked) contact.
     */
    suspend fun broadcastWalletDisabled() {
        val newVersion = securePrefs.getWalletAddressVersion() + 1
        securePrefs.setWalletAddressVersion(newVersion)
        db.contactDao().getAll().first().forEach { contact ->
            if (contact.contactId !in securePrefs.getDeletedContactIds() && !contact.isBlocked) {
                // Empty address signals that the wallet is disabled.
                sendWalletAddressControl(contact.contactId, address = "", version = newVersion)
            }
        }
    }

    /**
     * Catch-up bootstrap: push profile key + wallet address to every
     * non-deleted, non-blocked contact and mark it bootstrapped.
     * A failure for one contact is logged and the loop goes on.
     */
    suspend fun bootstrapPendingContacts() {
        val allContacts = db.contactDao().getAll().first()
        val deletedSet = securePrefs.getDeletedContactIds()
        for (contact in allContacts) {
            if (contact.contactId in deletedSet || contact.isBlocked) continue
            try {
                sendProfileKey(contact.contactId)
                sendWalletAddress(contact.contactId)
                securePrefs.markContactBootstrapped(contact.contactId)
                android.util.Log.d("MessengerRepo", "Catch-up bootstrap sent to ${contact.contactId.take(8)}")
            } catch (e: Exception) {
                android.util.Log.w("MessengerRepo", "Catch-up bootstrap failed for ${contact.contactId.take(8)}: ${e.message}")
            }
        }
    }

}
