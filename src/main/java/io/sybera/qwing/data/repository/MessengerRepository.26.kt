/*
 * Keeps conversation data and peer trust together. Searches, media counts and verification flags
 * read or write the local database. Session setup takes a different path: it pulls the peer's
 * prekey bundle from the API, checks it against the pinned contact key and its signature, then
 * stores a new session through the session manager. An identity change leaves as
 * PeerIdentityChangedException and comes back through acknowledgePeerIdentityChange, which re-pins
 * the key and drops the session so that the next setup starts over. Safety numbers are derived
 * locally from both public keys, and the bootstrap probe runs on the injected scope.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import com.google.gson.JsonObject
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.SessionManager
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.domain.model.Message
import java.security.MessageDigest
import java.time.Instant
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Thrown when a peer's prekey bundle carries an identity key other than
 * the pinned one, but its signed prekey verifies under the new key.
 * Caller should surface an accept-or-block prompt; on accept, call
 * [MessengerRepository.acknowledgePeerIdentityChange].
 * On reject, simply don't send.
 */
class PeerIdentityChangedException(
    val contactId: String,
    val newPublicKey: String
) : Exception("Identity key rotated for $contactId — acknowledge or block.")

/**
 * Holds no mutable state of its own. Persistent state lives in the database, secure preferences
 * and session manager it is given, so every method reads fresh from them.
 */
@Singleton
class MessengerRepository(
    private val api: QwingApi,
    private val crypto: CryptoProvider,
    private val sessionManager: SessionManager,
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase,
    private val bgScope: CoroutineScope,
) {

    /** Searches a conversation's messages in the local database. */
    suspend fun searchMessages(contactId: String, query: String): List<Message> {
        // Matching is whatever the DAO's search does, and rows become domain messages in the order
        // the DAO returns them.
        return db.messageDao().search(contactId, query).map { it.toDomain() }
    }

    /** Media counts (image / file / link) for a conversation, read from the local database. */
    suspend fun getMediaCounts(contactId: String): MediaCounts {
        val m = db.messageDao()
        // Counts are passed to MediaCounts by position as images, files and links, so this order
        // must match its constructor.
        return MediaCounts(
            m.countImages(contactId),
            m.countFiles(contactId),
            m.countLinks(contactId)
        )
    }

    /*
     * Local-only contact verification. Marks a contact verified after the
     * user confirms their safety number out-of-band. Writes only to the
     * local contact record.
     */
    suspend fun markContactVerified(contactId: String) {
        db.contactDao().markVerified(contactId)
    }

    /**
     * 60-digit safety number. Our own Dilithium public key and the
     * contact's, lexicographically sorted, SHA-256-hashed, rendered as
     * 12 five-digit groups — two users arrive at the same number, so a
     * comparison out-of-band confirms the keys. Local only. Returns null
     * if we have no own key or a key isn't valid hex.
     */
    fun computeSafetyNumber(theirPublicKeyHex: String): String? {
        // Without our own stored key there is nothing to pair with, so null is returned before any
        // parsing.
        val us = securePrefs.getDilithiumPublicKey() ?: return null
        val usB: ByteArray; val themB: ByteArray
        try {
            usB = hexToBytes(us)
            themB = hexToBytes(theirPublicKeyHex)
        } catch (e: Exception) {
            return null
        }
        // Lexicographic byte sort — symmetric for both sides.
        val (lo, hi) = if (compareBytes(usB, themB) <= 0) usB to themB else themB to usB
        val digest = MessageDigest.getInstance("SHA-256").digest(lo + hi)
        return buildString {
            for (g in 0 until 12) {
                if (g > 0) append(' ')
                // Each group reads two digest bytes big-endian as an unsigned value from 0 to
                // 65535, which always fits in five digits. For example, bytes 0x01 and 0x02 give
                // 258, printed as 00258. Twelve groups use the first 24 of the 32 digest bytes.
                val v = ((digest[g * 2].toInt() and 0xFF) shl 8) or
                        (digest[g * 2 + 1].toInt() and 0xFF)
                append(String.format("%05d", v))
            }
        }
    }

    /** Compares two byte arrays as unsigned bytes; a shorter prefix sorts first. */
    private fun compareBytes(a: ByteArray, b: ByteArray): Int {
        val min = minOf(a.size, b.size)
        for (i in 0 until min) {
            // Masking with 0xFF makes 0x80 sort above 0x7F (128 minus 127 is 1), whereas signed
            // bytes would put it below.
            val diff = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (diff != 0) return diff
        }
        // When all shared bytes are equal, [1] against [1, 2] gives 1 minus 2, so the shorter
        // array sorts first.
        return a.size - b.size
    }

    /**
     * Accept a legitimate rotation of a peer's identity key. Called by
     * the UI after [PeerIdentityChangedException] and the user has either
     * confirmed out-of-band OR accepted the risk. Updates the local
     * contact record and clears any cached session so the next encrypt
     * re-bootstraps against the new identity key.
     */
    suspend fun acknowledgePeerIdentityChange(contactId: String, newPublicKey: String) {
        // With no contact row the call does nothing, not even clearing the session.
        val row = db.contactDao().getById(contactId) ?: return
        db.contactDao().insert(row.copy(publicKey = newPublicKey))
        // Clearing after the re-pin means the next ensureSession finds no session and refetches
        // the bundle. It then sees a stored key equal to the bundle's, so the identity check
        // passes.
        sessionManager.clearSession(contactId)
        Log.d("MessengerRepo", "re-pinned rotated identity key for ${contactId.take(8)} + cleared stale session")
    }

    /**
     * Returns the stored session for a contact, or establishes a fresh v5
     * (ML-KEM) session after checking the contact's prekey bundle.
     */
    private suspend fun ensureSession(contactId: String, myIdentityKey: String): String {
        // A stored session short-circuits everything below, so no bundle fetch or identity check
        // happens while one exists.
        sessionManager.loadSession(contactId)?.let { return it }

        val bundle = api.getPrekeyBundle(contactId)

        // 1. Check if we already trust this identity key
        val existingContact = db.contactDao().getById(contactId)
        // A contact with no row yet skips this block and is accepted on first use, subject only to
        // the signature check below.
        if (existingContact != null && existingContact.publicKey != bundle.identityKey) {
            // Identity key changed — a bundle whose signed prekey verifies
            // under the new identity key is treated as a rotation; anything
            // else is rejected.
            val signatureValid = crypto.verify(
                bundle.signedPrekey.kyberPublicKey,
                bundle.signedPrekey.dilithiumSignature,
                bundle.identityKey,
            )
            if (signatureValid) {
                // Rotation — surface to the UI for out-of-band
                // confirmation. Don't auto-trust (a hostile server that
                // self-signs an unwanted rotation would otherwise win).
                throw PeerIdentityChangedException(contactId, bundle.identityKey)
            }
            // Reached when the key differs and the signed prekey does not verify under the new
            // key.
            throw SecurityException(
                "Identity key mismatch for $contactId — server bundle not self-signed (possible MITM). " +
                "Expected: ${existingContact.publicKey.take(16)}..., " +
                "got: ${bundle.identityKey.take(16)}..."
            )
        }

        // 2. Verify the signature on the prekey using Dilithium
        if (!crypto.verify(
                bundle.signedPrekey.kyberPublicKey,
                bundle.signedPrekey.dilithiumSignature,
                bundle.identityKey,
            )
        ) {
            // Only contacts with no row, or with a stored key matching the bundle, reach this
            // check, since a changed key has already thrown above.
            throw SecurityException(
                "Signed prekey signature verification failed for $contactId — possible MITM attack"
            )
        }

        // 3. Peer binding of our identity key and theirs.
        val peerBinding = crypto.computePeerBinding(myIdentityKey, bundle.identityKey)

        val rootKey = java.util.Base64.getEncoder().encodeToString(ByteArray(32))
        // A fresh ML-KEM key pair is made for each new session, and its secret key is stored
        // hex-encoded in the session JSON below.
        val myKyberKp = crypto.generateMlKemKeyPair()
        val now = Instant.now().toString()

        // The session starts with both chain keys null, zeroed counters, an empty skipped-key map
        // and needsRatchet true. This records that no message keys have been derived yet and that
        // the peer's ratchet key is their signed prekey.
        val sessionJson = JsonObject().apply {
            addProperty("version", 5)
            addProperty("rootKey", rootKey)
            add("myRatchetKeyPair", JsonObject().apply {
                addProperty("publicKey", myKyberKp.publicKey)
                // Each byte becomes two lowercase hex digits (for example, -1 becomes ff), so the
                // string is twice the key length.
                addProperty("privateKey", myKyberKp.secretKey.joinToString("") { "%02x".format(it) })
            })
            addProperty("theirRatchetPublicKey", bundle.signedPrekey.kyberPublicKey)
            add("sendChainKey", com.google.gson.JsonNull.INSTANCE)
            addProperty("sendMessageNumber", 0)
            add("recvChainKey", com.google.gson.JsonNull.INSTANCE)
            addProperty("recvMessageNumber", 0)
            addProperty("previousSendCount", 0)
            add("skippedKeys", JsonObject())
            addProperty("needsRatchet", true)
            addProperty("theirIdentityKey", bundle.identityKey)
            addProperty("establishedAt", now)
            addProperty("lastRatchetAt", now)
            addProperty("peerBinding", peerBinding)
        }.toString()

        // The session is saved before the probe launches and before returning, so a later call
        // returns it from loadSession.
        sessionManager.saveSession(contactId, sessionJson)

        // 4. Send one-time bootstrap probe (fire and forget) — lets the peer discover us
        if (contactId !in securePrefs.getBootstrappedContactIds()) {
            // The probe runs on bgScope, so ensureSession returns without waiting for the send.
            bgScope.launch {
                try {
                    val header = JsonObject().apply {
                        addProperty("version", 5)
                        add("previousChainLength", null)
                        addProperty("messageNumber", 0)
                        addProperty("kemCiphertext", "")
                    }
                    api.sendMessage(
                        recipientIds = listOf(contactId),
                        encryptedContent = "",
                        ratchetHeader = header.toString(),
                    )
                    // Recorded only after the send succeeds. A failed send leaves the contact
                    // unrecorded, so the probe is tried again the next time a session has to be
                    // built for it.
                    securePrefs.recordBootstrappedContact(contactId)
                } catch (_: Exception) {
                    // Best-effort.
                }
            }
        }

        // Returns the same JSON string that was just saved.
        return sessionJson
    }

    // MARK: - Private Helpers

    private data class SenderCandidate(val contact: ContactEntity, val shouldInsert: Boolean)

    /**
     * Resolves a message sender to a contact. A stored row is reused and also put into
     * contactsMap, while a row built from the server bundle comes back with shouldInsert set and
     * is not added to the map. A failed fetch logs and returns null.
     */
    private suspend fun loadSenderCandidate(
        senderId: String,
        contactsMap: MutableMap<String, ContactEntity>,
    ): SenderCandidate? {
        // Try local DB first
        val cached = db.contactDao().getById(senderId)
        if (cached != null) {
            contactsMap[senderId] = cached
            return SenderCandidate(cached, false)
        }

        // Fetch profile from server
        try {
            val bundle = api.getPrekeyBundle(senderId)
            // The new contact takes its identity key and username from the bundle, plus the
            // current time and both boolean fields set to false.
            val contact = ContactEntity(
                senderId,
                bundle.identityKey,
                System.currentTimeMillis(),
                false,
                false,
                bundle.username,
                encryptedProfileBlob = bundle.encryptedProfile?.let {
                    // An absent profile stays null instead of being decoded.
                    android.util.Base64.decode(it, android.util.Base64.DEFAULT)
                },
                profileVersion = bundle.profileVersion,
            )
            return SenderCandidate(contact, true)
        } catch (e: Exception) {
            // Only the first eight characters of the sender id are logged.
            Log.w("MessengerRepo", "Failed to load sender ${senderId.take(8)}: ${e.message}")
            return null
        }
    }

}
