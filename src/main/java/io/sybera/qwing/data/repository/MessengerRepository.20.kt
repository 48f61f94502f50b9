/*
 * Consumes one pending message at a time. It first claims the message through a dedupe id, then
 * finds the sender from the plain sender id, the sealed header or a sealed first-contact
 * bootstrap. It drops blocked and tombstoned senders, decrypts under the contact's session lock
 * and passes the unpadded plaintext to the content handler. Each exit either marks the dedupe id
 * processed and returns true, or releases it and returns false so a later pass can retry.
 * Per-contact maps persist between calls; they hold setup pause deadlines, glare suppress counters
 * and contacts needing a glare follow-up, which runs on the injected background scope.
 */
package io.sybera.qwing.data.repository

import android.os.SystemClock
import android.util.Log
import io.sybera.qwing.crypto.SessionManager
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.remote.PendingMessageDto
import io.sybera.qwing.util.MessagePadding
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Singleton
class MessengerRepository @Inject constructor(
    internal val sessionManager: SessionManager,
    internal val securePrefs: SecurePrefs,
    internal val db: QwingDatabase,
    private val bgScope: CoroutineScope,
) {

    /**
     * Values are SystemClock.elapsedRealtime deadlines, so wall-clock changes do not shift them; a
     * glare-keeper suppression sets the entry to now plus 60 s.
     */
    internal val contactSessionSetupUntil = ConcurrentHashMap<String, Long>()

    /**
     * Cleared for a contact whenever one of that contact's messages decrypts successfully.
     */
    private val sessionSetupSuppressCounts = ConcurrentHashMap<String, Int>()

    internal val glareObservedContacts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Counts orphaned KEM envelopes suppressed per contact; once the count passes 3 the message is
     * released instead, and a successful decrypt resets it.
     */
    private val glareKeeperSuppressCounts = ConcurrentHashMap<String, Int>()

    /**
     * Volatile so a replaced set is visible to other threads; read alongside the persisted
     * isBlocked flag.
     */
    @Volatile
    private var blockedIdsCache: Set<String> = emptySet()

    /**
     * Processes one pending message. Returns true once the message is consumed
     * (handled or deliberately dropped), false otherwise.
     */
    private suspend fun processIncomingMessage(
        msg: PendingMessageDto,
        myIdentityKey: String,
        contactsCache: MutableMap<String, ContactEntity?>,
    ): Boolean {
        Log.d("MessengerRepo", "processMsg: id=${msg.id.take(8)} senderId=${msg.senderId?.take(8)} hs=${msg.hs?.take(8)}")
        val dedupeId = dedupeId(msg)
        // Duplicate means the id was already consumed, so true; InProgress means another pass
        // holds the claim, so false leaves it unconsumed here.
        when (tryStartIncomingMessage(msg.id, dedupeId)) {
            IncomingStart.Started -> Unit
            IncomingStart.Duplicate -> return true
            IncomingStart.InProgress -> return false
        }

        // Any exception releases the claim before rethrowing, so the dedupe id does not stay
        // claimed and block retries.
        try {

        // Resolve the sender: plaintext sender id when there is no sealed header,
        // otherwise the sealed sender, then a first-contact bootstrap.
        val senderId = msg.senderId

        val senderCandidate: SenderCandidate?

        if (msg.hs == null && senderId != null) {
            // Non-sealed message with explicit senderId
            val existing = contactsCache.getOrPut(senderId) { db.contactDao().getById(senderId) }
            senderCandidate = existing?.let { SenderCandidate(it, isNew = false) }
                ?: loadSenderCandidate(senderId, contactsCache)
        } else {
            // Sealed sender path
            val resolvedContactId = resolveSealedSender(msg, myIdentityKey, contactsCache)
            val resolvedContact = resolvedContactId?.let { cid ->
                contactsCache.getOrPut(cid) { db.contactDao().getById(cid) }
            }
            senderCandidate = resolvedContact?.let { SenderCandidate(it, isNew = false) }
                ?: senderId?.let { loadSenderCandidate(it, contactsCache) }
        }

        // Only sealed messages with no resolved sender try the bootstrap; it both identifies and
        // decrypts, and its result is reused below instead of decrypting again.
        val sealedBootstrap = if (senderCandidate == null && msg.hs != null) {
            trySealedFirstContact(msg, myIdentityKey, contactsCache)
        } else {
            null
        }
        val sealedResolvedCandidate = senderCandidate ?: sealedBootstrap?.candidate
        val decryptResult = sealedBootstrap?.result

        // Without a sender the claim is released, so the message stays pending for a later
        // attempt.
        val candidate = sealedResolvedCandidate ?: run {
            Log.w("MessengerRepo", "Cannot identify sender for message ${msg.id.take(8)}")
            releaseIncomingMessage(dedupeId)
            return false
        }
        val contact = candidate.contact
        val resolvedId = contact.contactId

        // Drop incoming messages from blocked senders: both the persisted
        // isBlocked flag and the in-memory cache are checked.
        if (contact.isBlocked || blockedIdsCache.contains(resolvedId)) {
            Log.d("MessengerRepo", "Dropping message from blocked sender ${resolvedId.take(8)}")
            markIncomingMessageProcessed(dedupeId)
            return true
        }

        // Drop messages from auto-added senders whose contact was deleted
        // locally, so the contact is not re-created.
        if (candidate.isNew && securePrefs.deletedContactIds.contains(resolvedId)) {
            Log.d("MessengerRepo", "Dropping message from tombstoned contact ${resolvedId.take(8)}")
            markIncomingMessageProcessed(dedupeId)
            return true
        }

        // Decrypt (sealed bootstrap already did it above, otherwise decrypt now)
        val result = decryptResult ?: sessionManager.withSessionLock(resolvedId) {
            decryptForSession(resolvedId, contact, myIdentityKey, msg)
        } ?: run {
            // Decrypt failed. In the glare keeper state the side with the lower
            // identity key suppresses an orphaned KEM envelope (at most 3 times)
            // and pauses session setup for 60 s; otherwise the message is released.
            val myHex = myIdentityKey.lowercase()
            val theirHex = contact.publicKey.lowercase()
            val myKeyIsHigher = myHex > theirHex
            if (!isGlareKeeperState(resolvedId) || myKeyIsHigher ||
                extractKemCiphertext(msg.messageCiphertext) == null
            ) {
                releaseIncomingMessage(dedupeId)
                return false
            }
            // merge stores 1 the first time and adds 1 after that; suppressions 1 to 3 proceed,
            // and the fourth yields 4 and is released.
            val n = (glareKeeperSuppressCounts.merge(resolvedId, 1) { prev, _ -> (prev + 1) }) ?: 1
            if (n > 3) {
                Log.w("MessengerRepo",
                    "glare keeper: suppress bound exceeded for ${resolvedId.take(8)} — surfacing (likely re-bootstrap, not transient glare)")
                releaseIncomingMessage(dedupeId)
                return false
            }
            Log.d("MessengerRepo",
                "glare keeper: suppressing orphaned KEM envelope ${msg.id.take(8)} from ${resolvedId.take(8)} ($n/3)")
            contactSessionSetupUntil[resolvedId] = SystemClock.elapsedRealtime() + 60_000L
            markIncomingMessageProcessed(dedupeId)
            return true
        }
        // Decrypt succeeded: reset the per-contact suppress counters.
        glareKeeperSuppressCounts.remove(resolvedId)
        sessionSetupSuppressCounts.remove(resolvedId)
        if (result.isDecoy) {
            // Decoy message: drop it and mark it processed.
            markIncomingMessageProcessed(dedupeId)
            return true
        }
        val innerJson = result.plaintext ?: run {
            // No plaintext: mark processed so the message is discarded instead of retried.
            markIncomingMessageProcessed(dedupeId)
            return true
        }
        // Strip plaintext padding before handling the content.
        val plainString = MessagePadding.unpad(innerJson)

        // Persist new contact if auto-added
        if (candidate.isNew) {
            persistAutoAddedContact(contact)
            contactsCache[resolvedId] = contact
        }

        val handled = handleDecryptedContent(msg, resolvedId, contact, plainString)
        // A rejected message is released rather than marked, so it can be retried later.
        if (!handled) {
            // Handler rejected the content; release the message.
            releaseIncomingMessage(dedupeId)
            return handled
        }
        markIncomingMessageProcessed(dedupeId)
        // A glare was observed for this contact during processing: run the
        // follow-up in the background.
        if (glareObservedContacts.remove(resolvedId)) {
            bgScope.launch {
                glareFollowUp(resolvedId, myIdentityKey)
            }
        }
        return handled
    } catch (e: Exception) {
        releaseIncomingMessage(dedupeId)
        throw e
    }
    }

}
