package io.sybera.qwing.migration

import android.util.Base64
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.repository.AuthRepository
import io.sybera.qwing.domain.model.User
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Client side of account migration.
 *
 * Export side — [exportBundleAsQRFrames]: reads keys from [SecurePrefs] (unwrapping each via
 * [KeystoreManager]), packages them with sessions and contacts, seals the bundle for the new
 * device and returns it split into QR frames.
 *
 * Import side — [importFromBundle]: opens and validates a received bundle, rewraps all keys
 * under the new device's Keystore, stores them in [SecurePrefs] and the contacts in the database,
 * then calls [AuthRepository.login].
 */
@Singleton
class MigrationRepository @Inject constructor(
    private val authRepo: AuthRepository,
    private val securePrefs: SecurePrefs,
    private val keystoreManager: KeystoreManager,
    private val db: QwingDatabase,
    private val bundleService: MigrationBundleService,
) {

    // ── Export ────────────────────────────────────────────────────────────────

    /**
     * Packages all local key material into a sealed V2 bundle and paginates it into QR frames.
     *
     * @param recipientPk The public key of the new device (from its QR code).
     */
    suspend fun exportBundleAsQRFrames(recipientPk: ByteArray): List<ByteArray> {
        val identityPk = securePrefs.dilithiumPublicKey
            ?: error("no identity public key — not registered")
        // The identity secret is mandatory. A Keystore failure reads the same as a missing key.
        val identitySk = unwrap("qwing_identity_key_wrap", securePrefs.dilithiumPrivateKeyWrapped)
            ?: error("identity sk missing")
        // A missing or unwrappable key becomes an empty array, and import skips empty keys.
        val vaultKey = unwrap("qwing_vault_master_wrap", securePrefs.vaultMasterKeyWrapped) ?: ByteArray(0)
        val walletKey = unwrap("qwing_wallet_key_wrap", securePrefs.walletPrivateKeyWrapped) ?: ByteArray(0)

        // Unlike unwrap(), a Keystore failure here throws and aborts the whole export.
        val walletMnemonic = securePrefs.walletMnemonicWrapped?.let {
            keystoreManager.unwrapBase64ToBytes("qwing_wallet_mnemonic_wrap", it).decodeToString()
        }
        val mnemonicPhrase = securePrefs.mnemonicPhraseWrapped?.let {
            keystoreManager.unwrapBase64ToBytes("qwing_mnemonic_wrap", it).decodeToString()
        }

        // These strings go out as UTF-8 bytes in Base64, and import decodes them back to the same
        // strings.
        val pinHash       = securePrefs.pinHash?.encodeToByteArray()
        val pinSalt       = securePrefs.pinSalt?.encodeToByteArray()
        val panicPinHash  = securePrefs.panicPinHash?.encodeToByteArray()
        val panicPinSalt  = securePrefs.panicPinSalt?.encodeToByteArray()

        // A database failure yields no contacts instead of aborting. Display names are never
        // exported.
        val contacts = try {
            db.contactDao().getAll().first().map {
                ContactDto(
                    contact_id = it.contactId,
                    display_name = null,
                    profile_key_b64 = it.profileKey?.let { k -> k.b64() },
                    identity_pk_hex = it.publicKey,
                )
            }
        } catch (_: Exception) { emptyList() }

        // A failure here yields no sessions. Only contacts with stored session data produce an
        // entry.
        val contactIds = try {
            db.contactDao().getAll().first().map { it.contactId }
        } catch (_: Exception) { emptyList() }
        val sessions = contactIds.mapNotNull { contactId ->
            securePrefs.getSessionData(contactId)?.let { SessionDto(contactId, it) }
        }

        val bundle = MigrationBundleDto(
            identity_pk_hex = identityPk,
            identity_sk_b64 = identitySk.b64(),
            vault_master_key_b64 = vaultKey.b64(),
            wallet_seed_b64 = walletKey.b64(),
            wallet_mnemonic = walletMnemonic,
            mnemonic_phrase = mnemonicPhrase,
            recovery_mode = securePrefs.recoveryMode ?: "none",
            sessions = sessions,
            contacts = contacts,
            // Delivery tokens are not exported.
            emptyList<DeliveryTokenDto>(),
            pin_hash_b64       = pinHash?.b64(),
            pin_salt_b64       = pinSalt?.b64(),
            panic_pin_hash_b64 = panicPinHash?.b64(),
            panic_pin_salt_b64 = panicPinSalt?.b64(),
            created_at_unix_ms = System.currentTimeMillis(),
        )

        // The bundle is sealed to recipientPk, then split into frames.
        return bundleService.paginate(bundleService.sealV2(bundle, recipientPk))
    }

    // ── Import ────────────────────────────────────────────────────────────────

    /**
     * Opens a migration bundle, checks its age and recovery mode, rewraps keys into the local
     * Keystore, stores them in [SecurePrefs], then calls [AuthRepository.login].
     *
     * @param payload The sealed V2 bundle.
     * @param recipientSk This device's private key matching the public key shown in its QR code.
     */
    suspend fun importFromBundle(payload: ByteArray, recipientSk: ByteArray): User {
        val dto = bundleService.openV2(payload, recipientSk)

        val age = System.currentTimeMillis() - dto.created_at_unix_ms
        // Age must fall within 0..300_000 ms. A bundle created 301 s ago fails, and so does a
        // negative age, where the creation time is ahead of this device's clock.
        require(age in 0..MAX_BUNDLE_AGE_MS) { "bundle expired or future-dated (age=$age ms)" }
        // Only these two modes pass. Export sends "none" when the local mode is unset.
        require(dto.recovery_mode in VALID_RECOVERY_MODES) { "invalid recovery_mode: ${dto.recovery_mode}" }

        // Wrap everything first so a Keystore failure leaves the stored state untouched.
        val identitySkWrapped = keystoreManager.wrapBytesToBase64(
            "qwing_identity_key_wrap", dto.identity_sk_b64.b64Decode(),
        )
        val vaultKey = dto.vault_master_key_b64.b64Decode()
        // An empty key is treated as absent. The slot is skipped and any value already stored
        // locally stays.
        val vaultKeyWrapped = if (vaultKey.isNotEmpty()) {
            keystoreManager.wrapBytesToBase64("qwing_vault_master_wrap", vaultKey)
        } else null
        val walletKey = dto.wallet_seed_b64.b64Decode()
        val walletKeyWrapped = if (walletKey.isNotEmpty()) {
            keystoreManager.wrapBytesToBase64("qwing_wallet_key_wrap", walletKey)
        } else null
        val walletMnemonicWrapped = dto.wallet_mnemonic?.let {
            keystoreManager.wrapBytesToBase64("qwing_wallet_mnemonic_wrap", it.encodeToByteArray())
        }
        val mnemonicPhraseWrapped = dto.mnemonic_phrase?.let {
            keystoreManager.wrapBytesToBase64("qwing_mnemonic_wrap", it.encodeToByteArray())
        }

        // Writes begin only once every wrap above has succeeded.
        securePrefs.dilithiumPrivateKeyWrapped = identitySkWrapped
        // Null leaves the stored value as it is; it is never cleared here.
        vaultKeyWrapped?.let { securePrefs.vaultMasterKeyWrapped = it }
        walletKeyWrapped?.let { securePrefs.walletPrivateKeyWrapped = it }
        walletMnemonicWrapped?.let { securePrefs.walletMnemonicWrapped = it }
        mnemonicPhraseWrapped?.let { securePrefs.mnemonicPhraseWrapped = it }
        securePrefs.recoveryMode = dto.recovery_mode

        // Absent fields keep the local PIN values.
        dto.pin_hash_b64?.let       { securePrefs.pinHash       = it.b64Decode().decodeToString() }
        dto.pin_salt_b64?.let       { securePrefs.pinSalt       = it.b64Decode().decodeToString() }
        dto.panic_pin_hash_b64?.let { securePrefs.panicPinHash  = it.b64Decode().decodeToString() }
        dto.panic_pin_salt_b64?.let { securePrefs.panicPinSalt  = it.b64Decode().decodeToString() }

        dto.sessions.forEach { securePrefs.setSessionData(it.contact_id, it.session_json) }
        // Contacts arrive with their identity and profile keys, so their sessions and profiles
        // keep working on this device.
        db.contactDao().insertAll(dto.contacts.mapNotNull { c ->
            c.identity_pk_hex?.let {
                ContactEntity(c.contact_id, it, System.currentTimeMillis(), profileKey = c.profile_key_b64?.b64Decode())
            }
        })

        // This is stored after the private key. Export treats a missing public key as not
        // registered.
        securePrefs.dilithiumPublicKey = dto.identity_pk_hex

        return authRepo.login()
    }

    // Returns null when nothing is stored or the Keystore cannot unwrap it.
    private fun unwrap(alias: String, b64: String?): ByteArray? {
        // Absence is not an error here; callers decide whether to fail.
        if (b64 == null) return null
        return try {
            keystoreManager.unwrapBase64ToBytes(alias, b64)
        } catch (_: Exception) {
            null
        }
    }

    private companion object {
        /**
         * 300_000 ms is five minutes.
         */
        const val MAX_BUNDLE_AGE_MS = 300_000L
        val VALID_RECOVERY_MODES = setOf("mnemonic", "none")
    }
}

/**
 * NO_WRAP omits line breaks. b64Decode uses the same flag.
 */
private fun ByteArray.b64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

private fun String.b64Decode(): ByteArray = Base64.decode(this, Base64.NO_WRAP)
