/*
 * Room access to the contacts table. Most methods are single-column updates for flags, wallet data
 * and profile data. syncBlockedList rewrites every block flag from one id list inside a
 * transaction, so the given ids become the complete blocked set. upsertAllFromSync runs
 * upsertFromSync for each row in one transaction. Each upsert reads the stored row first, merges
 * it with the synced copy, then writes the result back through insert.
 */
package io.sybera.qwing.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import io.sybera.qwing.data.local.entity.ContactEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {

    /**
     * Official contacts come first, and each half is sorted alphabetically by displayName.
     */
    @Query("SELECT * FROM contacts ORDER BY isOfficial DESC, displayName ASC")
    fun getAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts WHERE contactId = :contactId")
    suspend fun getById(contactId: String): ContactEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contact: ContactEntity)

    @Delete
    suspend fun delete(contact: ContactEntity)

    @Query("DELETE FROM contacts WHERE contactId = :contactId")
    suspend fun deleteById(contactId: String)

    @Query("UPDATE contacts SET isVerified = 1 WHERE contactId = :contactId")
    suspend fun markVerified(contactId: String)

    @Query("UPDATE contacts SET isBlocked = :blocked WHERE contactId = :contactId")
    suspend fun setBlocked(contactId: String, blocked: Boolean)

    /**
     * Only sets flags to 1, and contacts not listed keep their current value, which is why
     * syncBlockedList clears every flag first.
     */
    @Query("UPDATE contacts SET isBlocked = 1 WHERE contactId IN (:contactIds)")
    suspend fun setBlockedBatch(contactIds: List<String>)

    @Query("UPDATE contacts SET isBlocked = 0")
    suspend fun clearAllBlocked()

    @Transaction
    suspend fun syncBlockedList(blockedIds: List<String>) {
        // Clearing first makes blockedIds the full blocked set, so a contact missing from the list
        // ends up unblocked.
        clearAllBlocked()
        // With an empty list every contact stays unblocked and the batch update is skipped.
        if (blockedIds.isEmpty()) return
        setBlockedBatch(blockedIds)
    }

    /**
     * Null when no row has this id, as distinct from false for a stored contact that is not
     * blocked.
     */
    @Query("SELECT isBlocked FROM contacts WHERE contactId = :contactId")
    suspend fun isBlockedLocal(contactId: String): Boolean?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(contacts: List<ContactEntity>)

    @Query("UPDATE contacts SET walletAddress = :address, walletAddressVersion = :version WHERE contactId = :contactId")
    suspend fun updateWalletAddress(contactId: String, address: String, version: Int)

    /**
     * The address becomes NULL but the new version is still recorded, so the version keeps moving
     * when a wallet is removed.
     */
    @Query("UPDATE contacts SET walletAddress = NULL, walletAddressVersion = :version WHERE contactId = :contactId")
    suspend fun clearWalletAddress(contactId: String, version: Int)

    /**
     * Writes the same profileKeyVersion column as updateProfileKey, so either call sets the one
     * shared version.
     */
    @Query("UPDATE contacts SET encryptedProfileBlob = :blob, profileKeyVersion = :version WHERE contactId = :contactId")
    suspend fun updateEncryptedProfile(contactId: String, blob: ByteArray, version: Int)

    @Query("UPDATE contacts SET profileKey = :key, profileKeyVersion = :version WHERE contactId = :contactId")
    suspend fun updateProfileKey(contactId: String, key: ByteArray, version: Int)

    /**
     * Only contacts whose walletAddress is non-null, re-emitted on each table change.
     */
    @Query("SELECT * FROM contacts WHERE walletAddress IS NOT NULL")
    fun getAllWithWallet(): Flow<List<ContactEntity>>

    /**
     * Inserts or updates contacts from a sync push.
     * Wraps all writes in a single transaction.
     */
    @Transaction
    suspend fun upsertAllFromSync(contacts: List<ContactEntity>) {
        for (contact in contacts) {
            // Each call does its own read-then-write, and all of them share the outer transaction.
            upsertFromSync(contact)
        }
    }

    /**
     * Inserts or updates a contact from sync.
     * Local state of an existing row (verification, hold, block, profile key and
     * wallet address) is kept over the synced values.
     */
    @Transaction
    suspend fun upsertFromSync(contact: ContactEntity) {
        // Null for a new contact, and then every merged field takes the synced value.
        val existing = getById(contact.contactId)
        // The elvis operator falls back only on null. For example, stored walletAddress NULL with
        // synced W gives W, while stored isBlocked true with synced false keeps true.
        val merged = contact.copy(
            isVerified              = existing?.isVerified ?: contact.isVerified,
            isOnHold                = existing?.isOnHold ?: contact.isOnHold,
            isBlocked               = existing?.isBlocked ?: contact.isBlocked,
            profileKey              = existing?.profileKey ?: contact.profileKey,
            walletAddress           = existing?.walletAddress ?: contact.walletAddress,
            walletAddressVersion    = existing?.walletAddressVersion ?: contact.walletAddressVersion,
        )
        // REPLACE overwrites the stored row that conflicts with the merged copy.
        insert(merged)
    }
}
