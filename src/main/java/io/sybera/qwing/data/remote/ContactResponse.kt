/*
 * Carries just id and contactId, unlike ContactDto, which also holds the key and profile.
 */
package io.sybera.qwing.data.remote

data class ContactResponse(
    val id: String,
    val contactId: String
)
