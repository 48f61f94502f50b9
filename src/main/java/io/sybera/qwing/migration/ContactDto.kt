package io.sybera.qwing.migration

/**
 * One contact in a migration body.
 */
data class ContactDto(
    val contact_id: String,
    val display_name: String?,
    val profile_key_b64: String?,
    val identity_pk_hex: String?,
)
