/*
 * Builds group views from the local database and keeps the same incoming message from being
 * handled twice. Group detail and roster read the group row, members, contacts and conversations,
 * and work out names, avatars and admin order on each call. Incoming-message dedupe combines a
 * stored processed-marker table with an in-memory map of keys being handled. A caller first claims
 * a key, then either marks it processed or releases it. A mutex serializes pending-message fetches
 * and turns overlapping calls away instead of queuing them.
 */
package io.sybera.qwing.data.repository

import android.util.Log
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.ProcessedMessageEntity
import io.sybera.qwing.data.remote.PendingMessageDto
import io.sybera.qwing.domain.model.Group
import io.sybera.qwing.domain.model.GroupMember
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

@Singleton
class MessengerRepository @Inject constructor(
    private val securePrefs: SecurePrefs,
    private val db: QwingDatabase
) {

    /**
     * Held only while one fetch runs. Because tryLock is used, a second caller returns at once
     * rather than suspending.
     */
    private val fetchMutex = Mutex()
    /**
     * Keys currently claimed by a caller. Only presence matters, since the Boolean value is never
     * read. The map is shared across coroutines, so claims go through the atomic putIfAbsent.
     */
    private val processingIncomingIds = ConcurrentHashMap<String, Boolean>()

    /**
     * Build the detail of a group. Member display names and avatars are
     * re-derived from the local contacts on every load. Null when the group
     * isn't known.
     */
    suspend fun loadGroupDetail(groupId: String): GroupDetail? {
        val group = db.groupDao().getById(groupId) ?: return null
        val members = db.groupDao().getMembers(groupId)
        val selfId = securePrefs.getUserId()
        // first() takes the current emission of each flow, so these lookups are a snapshot taken
        // at load time.
        val contactsById = db.contactDao().getAll().first().associateBy { it.contactId }
        val convByContact = db.conversationDao().getAll().first().associate { it.contactId to it.contactName }
        val names = members.associate { m ->
            val contact = contactsById[m.contactId]
            // Fallback order is resolved display name, username, conversation name, then the first
            // 8 characters of the id. A conversation name equal to that prefix, e.g. "a1b2c3d4"
            // for id "a1b2c3d4e5", is skipped because it adds nothing over the final fallback.
            val name = if (m.contactId == selfId) "You" else {
                (contact?.let { resolveProfile(it).displayName }?.takeIf { it.isNotBlank() }
                    ?: contact?.username?.takeIf { it.isNotBlank() }
                    ?: convByContact[m.contactId]?.takeIf { it.isNotBlank() && it != m.contactId.take(8) }
                    ?: m.contactId.take(8))
            }
            m.contactId to name
        }
        // Avatars for every member except the local user; the photo URL is
        // only used when no avatar emoji is set.
        val avatars = members.filter { it.contactId != selfId }.associate { m ->
            val contact = contactsById[m.contactId]
            val profile = contact?.let { resolveProfile(it) }
            val emoji = profile?.avatarEmoji
            // A member with no contact row gets neither an emoji nor a photo URL, only a null
            // colour.
            val photoUrl = if (emoji.isNullOrEmpty() && contact != null)
                "/api/v1/auth/avatar/${contact.contactId}/photo" else null
            m.contactId to MemberAvatar(emoji, profile?.avatarColor, photoUrl)
        }
        return GroupDetail(
            group = Group(
                groupId = group.groupId,
                name = group.name,
                createdBy = group.createdBy,
                createdAt = group.createdAt,
                avatarEmoji = group.avatarEmoji,
                avatarColor = group.avatarColor,
                avatarUrl = group.avatarUrl
            ),
            memberNames = names,
            memberAvatars = avatars,
            memberCount = members.size
        )
    }

    /**
     * Every stored member of the group, admins first (creator always leads).
     * Unlike [loadGroupDetail] it does NOT filter the local user.
     */
    suspend fun groupRoster(groupId: String): List<GroupMember> {
        // Null when the group row is missing. No member then matches the creator, so stored roles
        // are used as they are.
        val creator = db.groupDao().getById(groupId)?.createdBy
        return db.groupDao().getMembers(groupId)
            .map {
                GroupMember(
                    groupId = it.groupId,
                    contactId = it.contactId,
                    // The creator is the canonical admin even if the stored row
                    // says otherwise.
                    role = if (it.contactId == creator) "admin" else it.role,
                    addedAt = it.addedAt
                )
            }
            .sortedWith(
                compareByDescending<GroupMember> { m -> if (m.contactId == creator) 2 else if (m.role == "admin") 1 else 0 }
                    .thenBy { it.addedAt }
            )
    }

    /**
     * Stable identity for a delivered message: `clientId` when the sender
     * assigned one, else the message `id`.
     */
    private fun dedupeId(msg: PendingMessageDto): String =
        msg.clientId ?: msg.id

    // Claims the dedupe key for processing unless the message is already stored,
    // already marked processed, or being processed by another caller.
    private suspend fun tryStartIncomingMessage(deliveryId: String, dedupeId: String): IncomingStart {
        // Checks the delivery id and, when different, the dedupe id against stored messages, plus
        // the processed-marker table. A resend with a new id but the same clientId is still
        // caught.
        val exists = db.messageDao().getById(deliveryId) != null ||
                (dedupeId != deliveryId && db.messageDao().getById(dedupeId) != null) ||
                db.processedMessageDao().exists(dedupeId)
        if (exists) {
            Log.d(TAG, "Duplicate incoming message ignored ${dedupeId.take(8)}")
            return IncomingStart.Duplicate
        }
        // putIfAbsent returns the previous value, so exactly one concurrent caller sees null and
        // gets Started. A started key stays claimed until markIncomingMessageProcessed or
        // releaseIncomingMessage removes it, and until then every other caller gets InProgress.
        val alreadyProcessing = processingIncomingIds.putIfAbsent(dedupeId, true) != null
        return if (alreadyProcessing) {
            Log.d(TAG, "Incoming message already processing ${dedupeId.take(8)}")
            IncomingStart.InProgress
        } else {
            IncomingStart.Started
        }
    }

    private suspend fun markIncomingMessageProcessed(dedupeId: String) {
        // The marker is written before the claim is dropped. A caller arriving in between
        // therefore finds the marker and gets Duplicate rather than Started.
        db.processedMessageDao().insertIgnore(ProcessedMessageEntity(dedupeId))
        processingIncomingIds.remove(dedupeId)
        // Prune markers older than the retention window. Failures here must never
        // block a processed delivery, so the sweep is best-effort.
        val cutoff = System.currentTimeMillis() - PROCESSED_MESSAGE_RETENTION_MS
        try {
            db.processedMessageDao().deleteOlderThan(cutoff)
        } catch (e: Exception) {
        }
    }

    /**
     * Drops the claim without writing a marker, so the same key can be claimed again on a later
     * delivery.
     */
    private fun releaseIncomingMessage(dedupeId: String) {
        processingIncomingIds.remove(dedupeId)
    }

    /**
     * Fetch pending messages. Returns an empty set when another fetch is
     * already running.
     */
    suspend fun fetchPendingMessages(): Set<String> {
        // Reject overlapping fetches.
        if (!fetchMutex.tryLock()) return emptySet()
        return try {
            fetchPendingMessagesInternal()
        } finally {
            fetchMutex.unlock()
        }
    }

    companion object {
        private const val TAG = "MessengerRepo"
        /**
         * 14 days: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms. The L suffix keeps the product a
         * Long.
         */
        private const val PROCESSED_MESSAGE_RETENTION_MS = 14L * 24 * 60 * 60 * 1000
    }
}
