/*
 * Exchanges per-contact delivery tokens and keeps them in the database through the delivery token
 * DAO. Incoming grant and revoke messages are turned into DAO writes. An unsolicited grant sets
 * off a background reply on the repository's IO scope. The bootstrap and check functions each read
 * one snapshot of the contact list. Sender hints come from the crypto provider, using a contact's
 * stored public key together with our identity key.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.entity.DeliveryTokenEntity
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Singleton
class MessengerRepository @Inject constructor(
    internal val db: QwingDatabase,
    internal val crypto: CryptoProvider,
) {

    private val deliveryTokenDao = db.deliveryTokenDao()
    /**
     * SupervisorJob keeps one failed launched send from cancelling the scope or other sends;
     * nothing here cancels the scope, so it lives as long as this singleton.
     */
    private val bgScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Handle incoming token grant or revoke: store the token, auto-reply unless it already was a reply */
    private suspend fun handleDeliveryToken(
        parsed: StructuredContent, contactId: String
    ) {
        val json = parsed.json ?: return
        val tokenStr = json.get("token")?.asString ?: return
        // A missing action counts as a grant, so a message holding only a token is stored as a
        // grant.
        val action = json.get("action")?.asString ?: "grant"

        if (action == "revoke") {
            deliveryTokenDao.revokeTokensForContact(contactId)
            Log.d(TAG, "Delivery token revoked by ${contactId.take(8)}")
            return
        }

        // Actions other than revoke and grant are ignored, without storing the token.
        if (action != "grant") return

        val now = System.currentTimeMillis()
        val entity = DeliveryTokenEntity(
            id = UUID.randomUUID().toString(),
            contactId = contactId,
            token = tokenStr,
            receivedAt = now,
        )
        deliveryTokenDao.insertReceivedToken(entity)

        // An absent or JSON-null reply counts as false; the auto-reply passes true, so two peers
        // answer each other only once.
        val isReply = json.get("reply")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
        Log.d(TAG, "Received delivery token from ${contactId.take(8)} (reply=$isReply)")

        // Answer with our own token unless this grant was itself a reply
        if (!isReply) {
            // The reply is launched without waiting, so this function returns before the send
            // finishes and any send failure never reaches the caller.
            bgScope.launch { sendDeliveryToken(contactId, true) }
        }
    }

    /** Send a delivery token to every contact that has not been issued one yet. */
    suspend fun ensureDeliveryTokensForAllContacts() {
        try {
            // first() takes a single emission of the contact flow instead of observing further
            // changes.
            val contacts = db.contactDao().getAll().first()
            for (contact in contacts) {
                val existing = deliveryTokenDao.getIssuedTokenForContact(contact.contactId)
                if (existing == null) {
                    // The inner try lets the loop go on to the remaining contacts when one send
                    // fails.
                    try {
                        sendDeliveryToken(contact.contactId)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to send delivery token to ${contact.contactId.take(8)}: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to bootstrap delivery tokens: ${e.message}")
        }
    }

    /** Check if there are any contacts that are missing an issued or received delivery token. */
    suspend fun hasContactsWithoutTokens(): Boolean {
        return try {
            val contacts = db.contactDao().getAll().first()
            // A contact missing a token in either direction makes the result true; any exception
            // yields false.
            contacts.any { contact ->
                deliveryTokenDao.getTokenForContact(contact.contactId) == null ||
                    deliveryTokenDao.getIssuedTokenForContact(contact.contactId) == null
            }
        } catch (e: Exception) { false }
    }

    /** Compute the sender hint for a contact from the peer binding with our identity key. */
    private suspend fun computeSenderHint(contactId: String, myIdentityKey: String): String? {
        return try {
            val contact = db.contactDao().getById(contactId)
            val peerKey = contact?.publicKey ?: run {
                Log.w(TAG, "computeSenderHint: no public key for ${contactId.take(8)}")
                // This returns null from computeSenderHint itself, not just from the run block.
                return null
            }
            val binding = crypto.computePeerBinding(myIdentityKey, peerKey)
            crypto.computeSenderHint(binding, myIdentityKey)
        } catch (e: Exception) {
            Log.e(TAG, "computeSenderHint failed for ${contactId.take(8)}: ${e.message}")
            null
        }
    }

    companion object {
        private const val TAG = "MessengerRepo"
    }
}
