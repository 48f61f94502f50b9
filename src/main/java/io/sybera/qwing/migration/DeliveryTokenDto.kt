package io.sybera.qwing.migration

/**
 * A delivery token belonging to a contact.
 */
data class DeliveryTokenDto(
    val contact_id: String,
    val token: String,
)
