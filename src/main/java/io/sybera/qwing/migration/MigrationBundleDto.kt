package io.sybera.qwing.migration

/**
 * Migration bundle DTO. Property names are used as JSON keys by Gson,
 * so they must match the field names expected by the native core.
 */
data class MigrationBundleDto(
    val identity_pk_hex:     String,
    val identity_sk_b64:     String,
    val vault_master_key_b64: String,
    val wallet_seed_b64:     String,
    val wallet_mnemonic:     String? = null,
    val mnemonic_phrase:     String? = null,
    val recovery_mode:       String,
    val sessions:            List<SessionDto>,
    val contacts:            List<ContactDto>,
    val delivery_tokens:     List<DeliveryTokenDto>,
    val pin_hash_b64:        String? = null,
    val pin_salt_b64:        String? = null,
    val panic_pin_hash_b64:  String? = null,
    val panic_pin_salt_b64:  String? = null,
    val created_at_unix_ms:  Long,
)
