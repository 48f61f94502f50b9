/*
 * Room entity for the contacts table, keyed by contactId, with two byte-array blob columns; equals
 * is written by hand to compare those arrays by content, and hashCode hashes their contents so
 * that equal entities hash alike.
 */
package io.sybera.qwing.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * username is stored in column displayName, encryptedProfile in encryptedProfileBlob and
 * profileVersion in profileKeyVersion, so SQL queries must use those column names.
 */
@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val contactId: String,
    val publicKey: String,
    val addedAt: Long,
    val isVerified: Boolean = false,
    val isOnHold: Boolean = false,
    @ColumnInfo(name = "displayName") val username: String? = null,
    val isBlocked: Boolean = false,
    @ColumnInfo(name = "encryptedProfileBlob", typeAffinity = ColumnInfo.BLOB) val encryptedProfile: ByteArray? = null,
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB) val profileKey: ByteArray? = null,
    @ColumnInfo(name = "profileKeyVersion") val profileVersion: Int = 0,
    val walletAddress: String? = null,
    val walletAddressVersion: Int = 0,
    val isOfficial: Boolean = false
) {
    // Array fields are compared by content, not by reference.
    override fun equals(other: Any?): Boolean = other is ContactEntity &&
        contactId == other.contactId && publicKey == other.publicKey &&
        addedAt == other.addedAt && isVerified == other.isVerified &&
        isOnHold == other.isOnHold && username == other.username &&
        isBlocked == other.isBlocked &&
        encryptedProfile.contentEqualsNullable(other.encryptedProfile) &&
        profileKey.contentEqualsNullable(other.profileKey) &&
        profileVersion == other.profileVersion &&
        walletAddress == other.walletAddress &&
        walletAddressVersion == other.walletAddressVersion &&
        isOfficial == other.isOfficial

    /**
     * isVerified, isOnHold, username, isBlocked and isOfficial are left out of the hash. Equal entities still
     * hash alike, but contacts differing only in those fields collide.
     */
    override fun hashCode(): Int {
        // Each step multiplies the running result by 31 and adds the next field's hash, so
        // reordering these lines changes the result.
        var result = contactId.hashCode()
        result = 31 * result + publicKey.hashCode()
        result = 31 * result + addedAt.hashCode()
        // A null array adds 0, in line with contentEqualsNullable treating two nulls as equal.
        result = 31 * result + (encryptedProfile?.contentHashCode() ?: 0)
        result = 31 * result + (profileKey?.contentHashCode() ?: 0)
        // Int fields are added directly as their own hash.
        result = 31 * result + profileVersion
        result = 31 * result + (walletAddress?.hashCode() ?: 0)
        result = 31 * result + walletAddressVersion
        return result
    }
}
