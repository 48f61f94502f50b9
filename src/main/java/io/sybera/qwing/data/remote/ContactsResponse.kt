package io.sybera.qwing.data.remote

/**
 * Response containing a list of contacts.
 */
data class ContactsResponse(
    val contacts: List<ContactDto>
)
