/*
 * Moves the account's secrets between a live state, with keystore-wrapped values in SecurePrefs
 * plus the device database key, and a sealed state, with one serialized blob encrypted under the
 * PIN and, when a recovery phrase exists, also under that phrase. seal collects each present
 * secret into a key-to-bytes map, serializes it, stores the sealed copies, then deletes the live
 * copies and wipes cached plaintext. unlockWithPin and unlockWithMnemonic open one sealed copy and
 * pass the bytes to restore, which wraps each secret again under the same keystore aliases and
 * clears the seal state.
 */
package io.sybera.qwing.data.repository

import android.content.Context
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.crypto.CredentialWrap
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.crypto.PinHasher
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.di.DatabaseModule
import java.io.File
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AccountSealService @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: SecurePrefs,
    private val keystore: KeystoreManager,
) {

    /**
     * One Gson instance serves both the outer blob and the nested one-time prekey map.
     */
    private val gson = Gson()

    companion object {
        private const val TAG = "AccountSeal"
        // These short keys are the JSON field names inside the sealed blob; restore looks entries
        // up by the same names, so renaming one would leave that entry in existing blobs unread.
        private const val K_DB = "db"
        private const val K_VAULT = "vault"
        private const val K_IDENTITY = "id"
        private const val K_WALLET = "wkey"
        private const val K_WALLET_MN = "wmn"
        private const val K_PHRASE = "phrase"
        private const val K_ACCESS = "at"
        private const val K_REFRESH = "rt"
        private const val K_SPK = "spk"
        private const val K_PREV_SPK = "pspk"
        private const val K_OPK = "opk"
    }

    /**
     * True only after seal has deleted every live copy, because the flag is set as its last state
     * change.
     */
    fun isSealed(): Boolean = prefs.sealed
    fun hasPin(): Boolean = prefs.pinHash != null
    /**
     * Checks both the live wrapped phrase and the sealed seed copy, so the answer holds whether or
     * not the account is currently sealed.
     */
    fun hasRecoveryPhrase(): Boolean =
        prefs.recoveryMode == "mnemonic" &&
            (prefs.mnemonicPhraseWrapped != null || prefs.sealedBlobSeed != null)

    /**
     * NO_PIN means the hash or salt is missing, WRONG_PIN a failed verify, and ERROR any exception
     * while packing, sealing or deleting.
     */
    enum class SealOutcome { OK, NO_PIN, WRONG_PIN, ERROR }

    // Packs all secrets into one blob sealed with the PIN (and the recovery phrase, if present),
    // then deletes the originals from prefs and the keystore.
    fun seal(pin: String): SealOutcome {
        // The PIN is checked before any secret is read, so a wrong PIN changes nothing.
        val pinHash = prefs.pinHash ?: return SealOutcome.NO_PIN
        val pinSalt = prefs.pinSalt ?: return SealOutcome.NO_PIN
        if (!PinHasher.verify(pin, pinSalt, pinHash)) return SealOutcome.WRONG_PIN
        return try {
            // Only secrets that exist get an entry; absent ones are simply missing from the blob
            // and skipped by restore.
            val secrets = mutableMapOf<String, ByteArray>()
            DatabaseModule.readDeviceDbKey(context)?.let { secrets[K_DB] = it }
            // Each unwrap uses the same alias that restore wraps with and that is deleted further
            // down; the three must match.
            prefs.vaultMasterKeyWrapped?.let { wrapped ->
                secrets[K_VAULT] = keystore.unwrapBase64ToBytes("qwing_vault_master_wrap", wrapped)
            }
            prefs.dilithiumPrivateKeyWrapped?.let { wrapped ->
                secrets[K_IDENTITY] = keystore.unwrapBase64ToBytes("qwing_identity_key_wrap", wrapped)
            }
            prefs.walletPrivateKeyWrapped?.let { wrapped ->
                secrets[K_WALLET] = keystore.unwrapBase64ToBytes("qwing_wallet_key_wrap", wrapped)
            }
            prefs.walletMnemonicWrapped?.let { wrapped ->
                secrets[K_WALLET_MN] = keystore.unwrapBase64ToBytes("qwing_wallet_mnemonic_wrap", wrapped)
            }
            prefs.mnemonicPhraseWrapped?.let { wrapped ->
                secrets[K_PHRASE] = keystore.unwrapBase64ToBytes("qwing_mnemonic_wrap", wrapped)
            }
            prefs.accessToken?.let { secrets[K_ACCESS] = it.toByteArray(Charsets.UTF_8) }
            prefs.refreshToken?.let { secrets[K_REFRESH] = it.toByteArray(Charsets.UTF_8) }
            prefs.signedPrekeySecret?.let { secrets[K_SPK] = it }
            prefs.previousSignedPrekeySecret?.let { secrets[K_PREV_SPK] = it }
            // One-time prekeys become a nested JSON map of Base64 strings stored as a single
            // entry, e.g. id 5 with bytes 01 02 03 becomes {"5":"AQID"}; restore parses each key
            // back with toIntOrNull.
            prefs.getAllOneTimePrekeySecrets().takeIf { it.isNotEmpty() }?.let { opks ->
                secrets[K_OPK] = gson.toJson(opks.mapValues { (_, b) -> Base64.encodeToString(b, Base64.NO_WRAP) }).toByteArray(Charsets.UTF_8)
            }

            val blob = serialize(secrets)

            // A fresh 16-byte salt, which becomes 32 hex characters, is made for every seal and
            // stored alongside the PIN-sealed blob, since unlockWithPin needs both.
            val wrapSalt = randomHex(16)
            prefs.pinWrapSalt = wrapSalt
            prefs.sealedBlobPin = CredentialWrap.sealWithPin(blob, pin, wrapSalt)

            // The phrase copy is written only when a recovery phrase was among the secrets, and
            // unlockWithMnemonic must rebuild exactly this string to open it.
            secrets[K_PHRASE]?.let { phraseBytes ->
                val phrase = String(phraseBytes, Charsets.UTF_8)
                prefs.sealedBlobSeed = CredentialWrap.sealWithMnemonic(blob, phrase)
            }

            // Plaintext is zeroed only once both sealed copies are stored.
            blob.fill(0); secrets.values.forEach { it.fill(0) }

            // Deletion starts only after the sealed copies are written, so an exception in any
            // earlier step leaves the live secrets in place.
            DatabaseModule.deleteDeviceDbKey(context)
            prefs.vaultMasterKeyWrapped = null
            keystore.deleteAlias("qwing_vault_master_wrap")
            prefs.dilithiumPrivateKeyWrapped = null
            keystore.deleteAlias("qwing_identity_key_wrap")
            prefs.walletPrivateKeyWrapped = null
            keystore.deleteAlias("qwing_wallet_key_wrap")
            prefs.walletMnemonicWrapped = null
            keystore.deleteAlias("qwing_wallet_mnemonic_wrap")
            prefs.mnemonicPhraseWrapped = null
            keystore.deleteAlias("qwing_mnemonic_wrap")
            prefs.signedPrekeySecret = null
            prefs.previousSignedPrekeySecret = null
            prefs.clearOneTimePrekeySecrets()
            prefs.clearTokens()

            // The flag is set after all deletions so that isSealed and the unlock paths never see
            // a sealed state that still has live copies.
            prefs.sealed = true
            wipePlaintextResidue()
            SealOutcome.OK
        } catch (e: Exception) {
            Log.e(TAG, "seal failed: ${e.message}", e)
            SealOutcome.ERROR
        }
    }

    enum class UnlockOutcome { OK, WRONG_CREDENTIAL, NOT_SEALED, ERROR }

    fun unlockWithPin(pin: String): UnlockOutcome {
        // An account that is not sealed returns NOT_SEALED before any decryption is tried.
        if (!prefs.sealed) return UnlockOutcome.NOT_SEALED
        // A missing blob or salt is reported as ERROR, not as a wrong credential.
        val sealed = prefs.sealedBlobPin ?: return UnlockOutcome.ERROR
        val salt = prefs.pinWrapSalt ?: return UnlockOutcome.ERROR
        // Any exception from opening counts as a wrong PIN; restore is reached only with opened
        // bytes.
        val blob = try {
            CredentialWrap.openWithPin(sealed, pin, salt)
        } catch (e: Exception) {
            return UnlockOutcome.WRONG_CREDENTIAL
        }
        return restore(blob)
    }

    fun unlockWithMnemonic(words: List<String>): UnlockOutcome {
        if (!prefs.sealed) return UnlockOutcome.NOT_SEALED
        val sealed = prefs.sealedBlobSeed ?: return UnlockOutcome.ERROR
        // Extra spaces inside words are kept, e.g. ["Apple ", " Pie"] gives "apple   pie" with
        // three spaces between the words.
        val phrase = words.joinToString(" ").trim().lowercase()
        val blob = try {
            CredentialWrap.openWithMnemonic(sealed, phrase)
        } catch (e: Exception) {
            return UnlockOutcome.WRONG_CREDENTIAL
        }
        return restore(blob)
    }

    /**
     * Any exception while parsing or storing a secret yields ERROR, and secrets stored before it
     * stay in prefs.
     */
    private fun restore(blob: ByteArray): UnlockOutcome {
        return try {
            val secrets = deserialize(blob)
            // The database key goes back as raw bytes, while the other secrets are wrapped again
            // under their keystore aliases.
            secrets[K_DB]?.let { DatabaseModule.restoreDeviceDbKey(context, it) }
            secrets[K_VAULT]?.let { prefs.vaultMasterKeyWrapped = keystore.wrapBytesToBase64("qwing_vault_master_wrap", it) }
            secrets[K_IDENTITY]?.let { prefs.dilithiumPrivateKeyWrapped = keystore.wrapBytesToBase64("qwing_identity_key_wrap", it) }
            secrets[K_WALLET]?.let { prefs.walletPrivateKeyWrapped = keystore.wrapBytesToBase64("qwing_wallet_key_wrap", it) }
            secrets[K_WALLET_MN]?.let { prefs.walletMnemonicWrapped = keystore.wrapBytesToBase64("qwing_wallet_mnemonic_wrap", it) }
            secrets[K_PHRASE]?.let { prefs.mnemonicPhraseWrapped = keystore.wrapBytesToBase64("qwing_mnemonic_wrap", it) }
            secrets[K_ACCESS]?.let { prefs.accessToken = String(it, Charsets.UTF_8) }
            secrets[K_REFRESH]?.let { prefs.refreshToken = String(it, Charsets.UTF_8) }
            secrets[K_SPK]?.let { prefs.signedPrekeySecret = it }
            secrets[K_PREV_SPK]?.let { prefs.previousSignedPrekeySecret = it }
            // Ids that do not parse as integers are skipped silently.
            secrets[K_OPK]?.let { opkJson ->
                val opkType = object : TypeToken<Map<String, String>>() {}.type
                val opkMap: Map<String, String> = gson.fromJson(String(opkJson, Charsets.UTF_8), opkType)
                for ((idStr, b64) in opkMap) {
                    idStr.toIntOrNull()?.let { prefs.setOneTimePrekeySecret(it, Base64.decode(b64, Base64.NO_PADDING or Base64.NO_WRAP)) }
                }
            }
            blob.fill(0); secrets.values.forEach { it.fill(0) }
            // Seal state is cleared last, so a failure part way through leaves the account still
            // marked sealed.
            prefs.clearSealState()
            UnlockOutcome.OK
        } catch (e: Exception) {
            Log.e(TAG, "restore failed: ${e.message}", e)
            UnlockOutcome.ERROR
        }
    }

    /**
     * Each deletion has its own try so that one failure does not stop the others; errors are
     * ignored.
     */
    private fun wipePlaintextResidue() {
        try { File(context.cacheDir, "media").deleteRecursively() } catch (_: Exception) {}
        try { File(context.cacheDir, "vault").deleteRecursively() } catch (_: Exception) {}
        try { File(context.filesDir, "group-avatars").deleteRecursively() } catch (_: Exception) {}
        try { context.deleteSharedPreferences("qwing_chat_drafts") } catch (_: Exception) {}
        try { context.deleteSharedPreferences("qwing_wallet_history") } catch (_: Exception) {}
    }

    /**
     * Byte values are stored as Base64 strings because JSON cannot hold raw bytes, e.g. "db" with
     * bytes 01 02 03 becomes {"db":"AQID"}.
     */
    private fun serialize(secrets: Map<String, ByteArray>): ByteArray {
        val map = secrets.mapValues { (_, b) -> Base64.encodeToString(b, Base64.NO_WRAP) }
        return gson.toJson(map).toByteArray(Charsets.UTF_8)
    }

    /**
     * Malformed JSON or Base64 throws here, and restore turns that into ERROR.
     */
    private fun deserialize(blob: ByteArray): Map<String, ByteArray> {
        val type = object : TypeToken<Map<String, String>>() {}.type
        val map: Map<String, String> = gson.fromJson(String(blob, Charsets.UTF_8), type)
        return map.mapValues { (_, b64) -> Base64.decode(b64, Base64.NO_WRAP) }
    }

    /**
     * Each byte is written as two lowercase hex digits, so 16 bytes give 32 characters.
     */
    private fun randomHex(nBytes: Int): String {
        val bytes = ByteArray(nBytes); SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
