package io.sybera.qwing.data.repository

import android.util.Base64
import android.util.Log
import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.domain.model.Contact
import io.sybera.qwing.domain.model.Group
import io.sybera.qwing.domain.model.Message
import io.sybera.qwing.domain.model.MessageStatus
import io.sybera.qwing.domain.model.MessageType
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class MessengerRepository @Inject constructor(
    private val crypto: CryptoProvider,
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase,
    private val gson: Gson,
) {

    private val tokenBootstrapCooldownUntil = ConcurrentHashMap<String, Long>()
    private val profileKeyBootstrapNextAt = ConcurrentHashMap<String, Long>()
    private val profileKeyBootstrapAttempts = ConcurrentHashMap<String, Int>()
    private val messageDecryptAttempts = ConcurrentHashMap<String, Int>()
    private val contactSessionSetupUntil = ConcurrentHashMap<String, Long>()
    private val sessionSetupSuppressCounts = ConcurrentHashMap<String, Int>()
    private val sessionSetupStickyMsgIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val glareResentContacts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val glareObservedContacts: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val glareKeeperSuppressCounts = ConcurrentHashMap<String, Int>()

    /** Map an image MIME type to a file extension, ".img" if unknown. */
    internal fun extensionFromMime(mime: String): String = when {
        mime.contains("jpeg") || mime.contains("jpg") -> ".jpg"
        mime.contains("png") -> ".png"
        mime.contains("gif") -> ".gif"
        mime.contains("webp") -> ".webp"
        else -> ".img"
    }

    /**
     * Build a responder bootstrap session from a token bootstrap blob + peer's identity key.
     *
     * @param contactPublicKey Peer's identity key, used for the peerBinding.
     * @param myIdentityKey My identity key, used for the peerBinding.
     * @param bootstrapHex Hex-encoded JSON `{"kem":"..."}` from the peer.
     * @return JSON session string, or null on failure.
     */
    internal fun buildResponderBootstrapSession(
        contactPublicKey: String?,
        myIdentityKey: String,
        bootstrapHex: String,
    ): String? {
        // Require a non-empty KEM blob with a usable signed prekey — the actual prekey
        // secret is inlined into the returned session JSON below.
        val kemCipherText = extractKemCiphertext(bootstrapHex)
        if (kemCipherText.isNullOrBlank()) return null
        val signedPrekeySecret = securePrefs.getSignedPrekeySecret() ?: run {
            Log.w("MessengerRepo", "Responder bootstrap: no signed prekey secret")
            return null
        }

        val now = Instant.now().toString()
        val peerBinding = contactPublicKey?.let {
            try {
                crypto.computePeerBinding(it, myIdentityKey)
            } catch (e: Exception) {
                Log.e("MessengerRepo", "computePeerBinding failed: ${e.message}")
                return null
            }
        }

        val rootKey = java.util.Base64.getEncoder().encodeToString(ByteArray(32))
        val sessionObj = JsonObject().apply {
            addProperty("version", 5)
            addProperty("rootKey", rootKey)
            // Responder: myRatchetKeyPair = our signed prekey (private only),
            // theirRatchetPublicKey = null.
            add("myRatchetKeyPair", JsonObject().apply {
                addProperty("publicKey", "")
                addProperty("privateKey", signedPrekeySecret.joinToString("") { "%02x".format(it) })
            })
            add("theirRatchetPublicKey", null)
            add("sendChainKey", null)
            addProperty("sendMessageNumber", 0)
            add("recvChainKey", null)
            addProperty("recvMessageNumber", 0)
            addProperty("previousSendCount", 0)
            add("skippedKeys", JsonObject())
            addProperty("needsRatchet", true)
            if (contactPublicKey != null) addProperty("theirIdentityKey", contactPublicKey)
            else add("theirIdentityKey", null)
            addProperty("establishedAt", now)
            addProperty("lastRatchetAt", now)
            if (peerBinding != null) addProperty("peerBinding", peerBinding)
            else add("peerBinding", null)
        }
        return sessionObj.toString()
    }

    /** Extract the "kem" field from a hex-encoded bootstrap blob. */
    private fun extractKemCiphertext(bootstrapHex: String): String? {
        return try {
            val bytes = hexToBytes(bootstrapHex)
            val json = String(bytes, Charsets.UTF_8)
            val obj = JsonParser.parseString(json).asJsonObject
            obj.get("kem")?.takeIf { !it.isJsonNull }?.asString
        } catch (e: Exception) {
            Log.w("MessengerRepo", "extractKemCiphertext failed: ${e.message}")
            null
        }
    }

    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.trim()
        require(clean.length % 2 == 0) { "Invalid hex length" }
        val out = ByteArray(clean.length / 2)
        var i = 0
        while (i < clean.length) {
            val hi = Character.digit(clean[i], 16)
            val lo = Character.digit(clean[i + 1], 16)
            require(hi >= 0 && lo >= 0) { "Invalid hex char" }
            out[i / 2] = ((hi shl 4) + lo).toByte()
            i += 2
        }
        return out
    }

    /** Parse the stored JSON reactions map. */
    private fun parseReactions(json: String?): Map<String, List<String>> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            @Suppress("UNCHECKED_CAST")
            val raw = gson.fromJson(json, Map::class.java) as Map<String, List<String>>
            raw
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /** Clear the decryption-attempt, session-setup, bootstrap and glare trackers. */
    fun clearDecryptAttempts() {
        messageDecryptAttempts.clear()
        contactSessionSetupUntil.clear()
        sessionSetupSuppressCounts.clear()
        sessionSetupStickyMsgIds.clear()
        profileKeyBootstrapNextAt.clear()
        profileKeyBootstrapAttempts.clear()
        tokenBootstrapCooldownUntil.clear()
        glareKeeperSuppressCounts.clear()
        glareResentContacts.clear()
        glareObservedContacts.clear()
    }

    // ---- Domain-model converters ----

    private fun ContactEntity.toDomain(): Contact {
        val profile = resolveProfile(this)
        // Without an avatar emoji, point at the API avatar endpoint for the photo.
        val effectiveAvatarPhotoUrl = if (!profile.avatarEmoji.isNullOrEmpty()) null
            else "/api/v1/auth/avatar/$contactId/photo"
        return Contact(
            id = contactId,
            username = contactId,
            publicKey = publicKey,
            displayName = profile.displayName,
            addedAt = addedAt,
            isVerified = isVerified,
            isOnHold = isOnHold,
            peerUserId = username,
            avatarEmoji = profile.avatarEmoji,
            avatarColor = profile.avatarColor,
            avatarPhotoUrl = effectiveAvatarPhotoUrl,
            walletAddress = walletAddress,
            isBlocked = isBlocked,
        )
    }

    /**
     * Decrypt a contact's sealed profile blob and return its identity fields.
     * Returns null fields if either the blob or the key is missing, or if
     * decryption or parsing fails.
     */
    fun resolveProfile(c: ContactEntity): ResolvedProfile {
        val sealed = c.encryptedProfile ?: return ResolvedProfile(null, null, null)
        val key = c.profileKey ?: return ResolvedProfile(null, null, null)
        return try {
            // decryptProfileBlob takes the sealed blob as base64.
            val sealedB64 = Base64.encodeToString(sealed, Base64.NO_WRAP)
            val clearBytes = crypto.decryptProfileBlob(sealedB64, key) ?: return ResolvedProfile(null, null, null)
            val obj = JsonParser.parseString(String(clearBytes, Charsets.UTF_8)).asJsonObject
            ResolvedProfile(
                displayName = obj.get("display_name")?.takeIf { !it.isJsonNull }?.asString,
                avatarEmoji = obj.get("avatar_emoji")?.takeIf { !it.isJsonNull }?.asString,
                avatarColor = obj.get("avatar_color")?.takeIf { !it.isJsonNull }?.asString,
            )
        } catch (e: Exception) {
            Log.w("MessengerRepo", "resolveProfile failed for ${c.contactId.take(8)}: ${e.message}")
            ResolvedProfile(null, null, null)
        }
    }

    private fun MessageEntity.toDomain(): Message {
        // Defensive enum parsing — unknown values fall back to defaults.
        val safeStatus = try { MessageStatus.valueOf(status) } catch (e: Exception) { MessageStatus.SENT }
        val safeType = try { MessageType.valueOf(messageType) } catch (e: Exception) { MessageType.TEXT }
        return Message(
            id = id,
            contactId = contactId,
            senderId = senderId,
            content = content,
            timestamp = timestamp,
            isMe = isMe,
            status = safeStatus,
            messageType = safeType,
            isP2P = isP2P,
            selfDestructSecs = selfDestructSecs,
            replyToId = replyToId,
            replyToText = replyToText,
            replyToSender = replyToSender,
            forwardedFrom = forwardedFrom,
            edited = edited,
            viewOnce = viewOnce,
            viewOnceOpened = viewOnceOpened,
            reactions = parseReactions(reactions),
            fileId = fileId,
            fileName = fileName,
            fileSize = fileSize,
            fileUri = fileUri,
            fileMime = fileMime,
            fileKey = fileKey,
            isPinned = isPinned,
        )
    }
    /** Mark a message pinned/unpinned. */
    suspend fun setMessagePinned(messageId: String, pinned: Boolean) {
        db.messageDao().setPinned(messageId, pinned)
    }

    /**
     * Mark a view_once message as opened and delete its local file (best-effort).
     * Does nothing if the message is missing, not view-once, or already opened.
     */
    suspend fun markViewOnceOpened(messageId: String) {
        val localPath = db.withTransaction {
            val entity = db.messageDao().getById(messageId) ?: return@withTransaction null
            if (!entity.viewOnce || entity.viewOnceOpened) return@withTransaction null
            val path = entity.fileUri
            db.messageDao().markViewOnceOpened(messageId)
            path
        } ?: return
        // File delete happens outside the transaction.
        runCatching { File(localPath).takeIf { it.exists() }?.delete() }
    }

    /** Flow of pinned messages in a single conversation. */
    fun observePinnedMessages(contactId: String): Flow<List<Message>> =
        db.messageDao().observePinned(contactId).map { entities -> entities.map { it.toDomain() } }

    data class GroupDetail(
        val group: Group,
        /** Member id -> display name. */
        val memberNames: Map<String, String>,
        /** Member id -> [MemberAvatar]. */
        val memberAvatars: Map<String, MemberAvatar>,
        val memberCount: Int,
    )

}
