/*
 * Maps a stored ContactEntity to a domain Contact, passing contactId positionally twice and
 * username twice.
 */
package io.sybera.qwing.data.repository

import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.domain.model.Contact

private const val TAG = "ContactRepo"

internal fun ContactEntity.toDomain() = Contact(
    contactId,
    contactId,
    publicKey,
    username,
    addedAt,
    isVerified,
    isOnHold,
    username,
    walletAddress = walletAddress,
    isBlocked = isBlocked
)
