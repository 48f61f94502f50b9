package io.sybera.qwing.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.sybera.qwing.data.local.entity.DeliveryTokenEntity
import io.sybera.qwing.data.local.entity.IssuedTokenEntity

@Dao
interface DeliveryTokenDao {

    /** Returns the token assigned to a contact, or null. */
    @Query("SELECT * FROM delivery_tokens WHERE remoteContactId = :contactId LIMIT 1")
    suspend fun getTokenForContact(contactId: String): DeliveryTokenEntity?

    @Query("SELECT * FROM issued_tokens WHERE assignedToContactId = :contactId AND isRevoked = 0 LIMIT 1")
    suspend fun getIssuedTokenForContact(contactId: String): IssuedTokenEntity?

    @Query("""
        SELECT * FROM issued_tokens
        WHERE assignedToContactId IS NULL AND isRevoked = 0
        ORDER BY issuedAt LIMIT 1
    """)
    /**
     * The oldest issued token that is neither assigned nor revoked is used first. Returns null
     * when the pool is empty.
     */
    suspend fun getUnassignedToken(): IssuedTokenEntity?

    @Query("""
        UPDATE issued_tokens
        SET assignedToContactId = :contactId
        WHERE serverId = :serverId AND assignedToContactId IS NULL AND isRevoked = 0
    """)
    /**
     * The guards make this a no-op if the token was assigned or revoked in the meantime.
     */
    suspend fun assignToken(serverId: String, contactId: String)

    /**
     * Rows stay assigned but are excluded by getIssuedTokenForContact, so the next reservation
     * takes a fresh token from the pool.
     */
    @Query("UPDATE issued_tokens SET isRevoked = 1 WHERE assignedToContactId = :contactId")
    suspend fun revokeIssuedForContact(contactId: String)

    /** Stores a token received from a contact. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReceivedToken(token: DeliveryTokenEntity)

    /** Revokes (marks revoked, does not delete) tokens for a contact. */
    @Query("UPDATE delivery_tokens SET isRevoked = 1 WHERE remoteContactId = :contactId")
    suspend fun revokeTokensForContact(contactId: String)

    /** Deletes token rows entirely. */
    @Query("DELETE FROM delivery_tokens WHERE remoteContactId = :contactId")
    suspend fun deleteTokensForContact(contactId: String)

    /** Stores a batch of issued tokens. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertIssuedTokens(tokens: List<IssuedTokenEntity>)

    /** Stores a single issued token. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertIssuedToken(token: IssuedTokenEntity)

    /** Counts issued tokens that are neither assigned nor revoked. */
    @Query("""
        SELECT COUNT(*) FROM issued_tokens
        WHERE assignedToContactId IS NULL AND isRevoked = 0
    """)
    suspend fun countUnassigned(): Int

    /**
     * If the contact already has an issued (outbound) token, return it.
     * Otherwise, reserve the oldest available unassigned token from the pool.
     */
    @androidx.room.Transaction
    suspend fun reserveIssuedTokenForContact(contactId: String): IssuedTokenEntity? {
        // Already have one?
        val existing = getIssuedTokenForContact(contactId)
        // Returning the earlier reservation means repeated calls for one contact never take more
        // tokens from the pool.
        if (existing != null) return existing

        // Reserve from pool
        val candidate = getUnassignedToken() ?: return null
        // The lookup and the assignment share one transaction.
        assignToken(candidate.serverId, contactId)
        // Built from the candidate rather than read back from the table.
        return candidate.copy(assignedToContactId = contactId)
    }
}
