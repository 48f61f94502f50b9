package io.sybera.qwing.data.repository

import com.google.gson.JsonObject
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeyPair
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.crypto.MnemonicService
import io.sybera.qwing.crypto.PinHasher
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.ChallengeRequest
import io.sybera.qwing.data.remote.OneTimePrekeyDto
import io.sybera.qwing.data.remote.PushTokenRequest
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SignedPrekeyDto
import io.sybera.qwing.data.remote.UpdateProfileRequest
import io.sybera.qwing.data.remote.UpdateUsernameRequest
import io.sybera.qwing.data.remote.UploadPrekeysRequest
import io.sybera.qwing.data.remote.VerifyRequest
import io.sybera.qwing.domain.model.User
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

@Singleton
class AuthRepository @Inject constructor(
    private val api: QwingApi,
    private val crypto: CryptoProvider,
    private val prefs: SecurePrefs,
    private val keystoreManager: KeystoreManager,
    private val mnemonicService: MnemonicService
) {
    /**
     * The wrapped private key is not checked here. A failed unwrap shows up only when login()
     * throws "No private key".
     */
    val isAuthenticated: Boolean
        get() = prefs.accessToken != null && prefs.dilithiumPublicKey != null

    val currentUser: User?
        get() {
            val pubKey = prefs.dilithiumPublicKey ?: return null
            // The hash is computed locally. login() instead returns the hash the server reports.
            val publicKeyHash = crypto.sha256(pubKey)
            return User(
                id = prefs.userId ?: "",
                publicKey = pubKey,
                publicKeyHash = publicKeyHash,
                displayName = prefs.displayName,
                username = prefs.username,
                avatarEmoji = prefs.avatarEmoji,
                avatarColor = prefs.avatarColor
            )
        }

    private fun newProfileKey(): ByteArray {
        val key = ByteArray(32)
        SecureRandom().nextBytes(key)
        return key
    }

    /** Serializes the non-null profile attributes to JSON and encrypts them with [key]. */
    private fun encryptProfile(
        displayName: String?,
        avatarEmoji: String?,
        avatarColor: String?,
        bio: String?,
        key: ByteArray,
    ): String {
        val json = JsonObject()
        // Null attributes are omitted. If all are null, the plaintext is "{}".
        if (displayName != null) json.addProperty("display_name", displayName)
        if (avatarEmoji != null) json.addProperty("avatar_emoji", avatarEmoji)
        if (avatarColor != null) json.addProperty("avatar_color", avatarColor)
        if (bio != null) json.addProperty("bio", bio)
        return crypto.encryptProfileBlob(json.toString().toByteArray(Charsets.UTF_8), key)
    }

    suspend fun generateKeys(): KeyPair {
        val keyPair = crypto.generateMlDsaKeyPair()
        prefs.dilithiumPublicKey = keyPair.publicKey
        storeDilithiumPrivateKey(keyPair.secretKey)
        return keyPair
    }

    private fun getDilithiumPrivateKey(): ByteArray? {
        val wrapped = prefs.dilithiumPrivateKeyWrapped ?: return null
        return try {
            keystoreManager.unwrapBase64ToBytes("qwing_identity_key_wrap", wrapped)
        } catch (e: Exception) {
            // Any unwrap failure is reported as null. login() then throws, while
            // uploadPrekeysIfNeeded() returns silently.
            android.util.Log.e("AuthRepo", "Failed to unwrap identity key: ${e.message}")
            null
        }
    }

    private fun storeDilithiumPrivateKey(privateKey: ByteArray) {
        val wrapped = keystoreManager.wrapBytesToBase64("qwing_identity_key_wrap", privateKey)
        prefs.dilithiumPrivateKeyWrapped = wrapped
        // The plain field is cleared so that only the Keystore-wrapped copy remains.
        prefs.dilithiumPrivateKey = null
    }

    private fun storeVaultMasterKey(rawKey: ByteArray) {
        // Wrapped as hex text, the form VaultRepository.initializeVault stores and reads back.
        val wrapped = keystoreManager.wrapHexToBase64("qwing_vault_master_wrap", rawKey.joinToString("") { "%02x".format(it) })
        prefs.vaultMasterKeyWrapped = wrapped
        prefs.vaultMasterKey = null
    }

    private fun storeWalletSeed(rawSeed: ByteArray) {
        val wrapped = keystoreManager.wrapBytesToBase64("qwing_wallet_key_wrap", rawSeed)
        prefs.walletPrivateKeyWrapped = wrapped
        prefs.walletPrivateKey = null
    }

    /**
     * Generate a fresh mnemonic. The caller finishes with [completeMnemonicRegistration].
     */
    suspend fun beginMnemonicRegistration(): MnemonicRegistration {
        val words = withContext(Dispatchers.Default) { mnemonicService.generate() }
        return MnemonicRegistration(words)
    }

    /**
     * Finish mnemonic registration: derive all keys, wrap key material in Keystore,
     * call login() to authenticate and upload prekeys. Returns the logged-in user.
     */
    suspend fun completeMnemonicRegistration(words: List<String>): User {
        // The same words always derive the same seed, vault key, wallet seed and identity keypair.
        // The identity keypair comes from keys.identitySeed.
        val (kp, keys) = withContext(Dispatchers.Default) {
            val seed = mnemonicService.toSeed(words)
            val keys = mnemonicService.deriveAllKeys(seed)
            val kp = mnemonicService.deriveDilithiumKeypair(keys.identitySeed)
            kp to keys
        }

        // The public key is stored as lowercase hex, two digits per byte. For example, byte 0x0a
        // becomes "0a".
        prefs.dilithiumPublicKey = kp.publicKey.joinToString("") { "%02x".format(it) }
        storeDilithiumPrivateKey(kp.secretKey)
        storeVaultMasterKey(keys.vaultMasterKey)
        storeWalletSeed(keys.walletSeed)

        // Wrap and persist the mnemonic itself so it can be shown again later.
        val mnemonicString = words.joinToString(" ")
        val wrappedMnemonic = keystoreManager.wrapBytesToBase64(
            "qwing_mnemonic_wrap",
            mnemonicString.toByteArray(Charsets.UTF_8)
        )
        prefs.mnemonicPhraseWrapped = wrappedMnemonic
        prefs.recoveryMode = "mnemonic"
        // This timestamp is rewritten on every mnemonic registration or login.
        prefs.mnemonicCreatedAt = System.currentTimeMillis()

        return login()
    }

    /**
     * Re-derive identity from a mnemonic. Same steps as [completeMnemonicRegistration].
     */
    suspend fun loginFromMnemonic(words: List<String>): User {
        val (kp, keys) = withContext(Dispatchers.Default) {
            val seed = mnemonicService.toSeed(words)
            val keys = mnemonicService.deriveAllKeys(seed)
            val kp = mnemonicService.deriveDilithiumKeypair(keys.identitySeed)
            kp to keys
        }
        prefs.dilithiumPublicKey = kp.publicKey.joinToString("") { "%02x".format(it) }
        storeDilithiumPrivateKey(kp.secretKey)
        storeVaultMasterKey(keys.vaultMasterKey)
        storeWalletSeed(keys.walletSeed)

        val mnemonicString = words.joinToString(" ")
        val wrappedMnemonic = keystoreManager.wrapBytesToBase64(
            "qwing_mnemonic_wrap",
            mnemonicString.toByteArray(Charsets.UTF_8)
        )
        prefs.mnemonicPhraseWrapped = wrappedMnemonic
        prefs.recoveryMode = "mnemonic"
        prefs.mnemonicCreatedAt = System.currentTimeMillis()

        return login()
    }

    /**
     * Returns the stored mnemonic words, unwrapped on demand.
     * Null when none was stored or unwrapping fails.
     */
    fun getStoredMnemonicWords(): List<String>? {
        val wrapped = prefs.mnemonicPhraseWrapped ?: return null
        return try {
            val bytes = keystoreManager.unwrapBase64ToBytes("qwing_mnemonic_wrap", wrapped)
            String(bytes, Charsets.UTF_8).split(' ')
        } catch (e: Exception) {
            null
        }
    }

    suspend fun beginMnemonicEnrollment(): MnemonicRegistration {
        return beginMnemonicRegistration()
    }

    suspend fun completeMnemonicEnrollment(words: List<String>): User {
        return completeMnemonicRegistration(words)
    }

    data class MnemonicRegistration(val words: List<String>)

    suspend fun login(regLockPin: String? = null): User {
        /**
         * This is set only when unset, so the "mnemonic" mode written by the mnemonic flows before
         * they call login() is kept.
         */
        if (prefs.recoveryMode == null) {
            prefs.recoveryMode = "none"
        }
        val publicKey = prefs.dilithiumPublicKey
            ?: throw IllegalStateException("No keys generated")
        val privateKey = getDilithiumPrivateKey()
            ?: throw IllegalStateException("No private key")

        /**
         * The challenge must be fetched first, because its id and bytes are both needed in the
         * verify request.
         */
        val challengeResp = api.getChallenge(ChallengeRequest(publicKey))

        val signature = try {
            crypto.sign(challengeResp.challenge, privateKey)
        } catch (e: Exception) {
            android.util.Log.e("AuthRepo", "Crypto sign failed: ${e.message}", e)
            throw IllegalStateException("Signing failed — crypto library error", e)
        }

        // Hash the PIN client-side before sending it to the server
        val hashedPin = regLockPin?.let {
            // The salt is the last 32 characters of the public key string, which ties the PIN hash
            // to this identity. Hashing runs off the caller's thread.
            withContext(Dispatchers.Default) { PinHasher.hash(it, publicKey.takeLast(32)) }
        }
        val verifyResp = api.verifyChallenge(
            VerifyRequest(
                publicKey = publicKey,
                challengeId = challengeResp.challengeId,
                signature = signature,
                regLockPin = hashedPin
            )
        )

        prefs.accessToken = verifyResp.accessToken
        prefs.refreshToken = verifyResp.refreshToken
        prefs.userId = verifyResp.user.id
        prefs.username = verifyResp.user.username
        prefs.profileVersion = verifyResp.user.profileVersion

        // Bootstrap profile key + upload initial profile if user doesn't have one yet
        if (prefs.profileKey == null) {
            val key = newProfileKey()
            prefs.profileKey = key
            try {
                // The new version is the server-reported version plus one.
                val newVersion = prefs.profileVersion + 1
                val blob = encryptProfile(
                    prefs.displayName, prefs.avatarEmoji, prefs.avatarColor, prefs.bio, key,
                )
                api.updateProfile(UpdateProfileRequest(encryptedProfile = blob, profileVersion = newVersion))
                prefs.profileVersion = newVersion
            } catch (e: Exception) {
                android.util.Log.w("AuthRepo", "Initial profile upload failed: ${e.message}")
            }
        }

        // Rotate / top up prekeys; a failure here doesn't fail the login.
        try { uploadPrekeysIfNeeded() } catch (e: Exception) {
            android.util.Log.w("AuthRepo", "Failed to upload prekeys: ${e.message}")
        }
        /**
         * This call sits outside any try because registerFcmToken() catches every failure itself.
         */
        registerFcmToken()

        return User(
            id = verifyResp.user.id,
            publicKey = verifyResp.user.publicKey,
            publicKeyHash = verifyResp.user.publicKeyHash,
            displayName = prefs.displayName,
            username = verifyResp.user.username,
            avatarEmoji = prefs.avatarEmoji,
            avatarColor = prefs.avatarColor
        )
    }

    /**
     * Profile update. Generates a fresh 32-byte profile key, encrypts the attrs,
     * uploads them to the server, then stores the new key and attrs locally.
     * Every change rotates the key.
     *
     * Returns the new profile version on success.
     */
    suspend fun updateProfile(
        displayName: String? = prefs.displayName,
        avatarEmoji: String? = prefs.avatarEmoji,
        avatarColor: String? = prefs.avatarColor,
        bio: String? = prefs.bio,
    ): Int {
        val newKey = newProfileKey()
        // Default arguments read prefs at call time, so omitted fields keep their stored values.
        // If the server call throws, the old key, version and attributes stay in place.
        val newVersion = prefs.profileVersion + 1
        val blob = encryptProfile(displayName, avatarEmoji, avatarColor, bio, newKey)

        api.updateProfile(
            UpdateProfileRequest(encryptedProfile = blob, profileVersion = newVersion),
        )
        // Commit only after the server has accepted the new ciphertext.
        prefs.profileKey = newKey
        prefs.profileVersion = newVersion
        prefs.displayName = displayName
        prefs.avatarEmoji = avatarEmoji
        prefs.avatarColor = avatarColor
        prefs.bio = bio
        return newVersion
    }

    /** Convenience for the common display-name-only path. */
    suspend fun updateDisplayName(name: String) {
        // All other profile fields keep their stored values.
        updateProfile(displayName = name)
    }

    suspend fun updateUsername(username: String?) {
        val resp = api.updateUsername(UpdateUsernameRequest(username))
        prefs.username = resp.username
    }

    suspend fun checkUsername(username: String): Boolean {
        val resp = api.checkUsername(username)
        return resp.available
    }

    suspend fun silentReAuthenticate(): Boolean {
        return try {
            // Any failure, including missing keys, is reported as false.
            login()
            true
        } catch (_: Exception) {
            false
        }
    }

    suspend fun logout() {
        // This runs first, while the tokens are still stored.
        unregisterFcmToken()
        // The identity, vault and wallet keys survive logout. Only clearIdentity() wipes
        // everything.
        prefs.clearTokens()
        prefs.appLockEnabled = false
        prefs.pinHash = null
        prefs.pinSalt = null
        prefs.pinFailedAttempts = 0
        prefs.pinLockedUntil = 0L
    }

    fun clearIdentity() {
        prefs.clearAll()
    }

    private suspend fun registerFcmToken() {
        // This allows four attempts (1 until 5 excludes 5).
        for (attempt in 1 until 5) {
            try {
                val token = com.google.firebase.messaging.FirebaseMessaging.getInstance().token.await()
                api.registerPushToken(
                    PushTokenRequest(token = token)
                )
                android.util.Log.d("AuthRepo", "FCM token registered (attempt $attempt)")
                return
            } catch (e: Exception) {
                // On the fourth failure the method gives up without throwing, so login is never
                // failed by push registration.
                if (attempt == 4) {
                    android.util.Log.w("AuthRepo", "FCM token registration failed after $attempt attempts: ${e.message}")
                    return
                }
                android.util.Log.d("AuthRepo", "FCM token not ready (attempt $attempt): ${e.message} — retrying")
                // The waits are 2 s, 4 s and 6 s between attempts, so at most 12 s in total.
                kotlinx.coroutines.delay(attempt * 2000L)
            }
        }
    }

    private suspend fun unregisterFcmToken() {
        try {
            val token = com.google.firebase.messaging.FirebaseMessaging.getInstance().token.await()
            api.unregisterPushToken(
                PushTokenRequest(token = token)
            )
        } catch (_: Exception) {
            // Best-effort only
        }
    }

    /**
     * Signed Prekey (SPK) rotation + one-time prekey upload.
     *
     * The SPK is rotated when it is older than 7 days or its secret is missing.
     * The upload is skipped only while the server reports at least 10 prekeys
     * and the SPK is fresh; otherwise a new SPK and 20 one-time prekeys are uploaded.
     */
    suspend fun uploadPrekeysIfNeeded() {
        val dilithiumPrivateKey = getDilithiumPrivateKey() ?: return
        val now = System.currentTimeMillis()

        // Current SPK age.
        val currentSpkId = prefs.signedPrekeyId
        // signedPrekeyId holds whole seconds, so it is scaled to milliseconds before subtracting.
        // For example, an id of 1000 becomes 1,000,000 ms.
        val currentSpkAge = now - currentSpkId.toLong() * 1000  // spkId is timestamp/1000
        // Zero means no SPK has been stored yet. Seven days is 604,800,000 ms.
        val needsSpkRotation = currentSpkId == 0 || currentSpkAge > 7L * 24 * 3600 * 1000 // 7 days
        val haveSpkSecret = prefs.signedPrekeySecret != null

        // Skip only if the server has enough prekeys; if the count can't be fetched, upload anyway.
        try {
            val resp = api.getPrekeyCount()
            // All three conditions must hold to skip; any one failing leads to a full upload.
            if (resp.count >= 10 && !needsSpkRotation && haveSpkSecret) {
                android.util.Log.d("AuthRepo", "Server has ${resp.count} prekeys, SPK fresh, skipping upload")
                return
            }
        } catch (_: Exception) {
        }

        android.util.Log.d("AuthRepo", "Generating and uploading prekeys...")

        // SPK rotation (or initial bootstrap).
        val spk = crypto.generateMlKemKeyPair()
        // This is seconds since the epoch, reduced modulo Int.MAX_VALUE so it fits the Int id
        // field. It doubles as the SPK creation time read back as currentSpkAge.
        val newSpkId = (System.currentTimeMillis() / 1000 % Int.MAX_VALUE).toInt()
        val spkSignature = crypto.sign(spk.publicKey, dilithiumPrivateKey)
        val signedPrekey = SignedPrekeyDto(
            prekeyId = newSpkId,
            kyberPublicKey = spk.publicKey,
            dilithiumSignature = spkSignature,
        )

        // 20 fresh one-time prekeys, IDs following the new SPK id.
        val newPrekeys = (1..20).map {
            val kp = crypto.generateMlKemKeyPair()
            // One-time prekey ids run from newSpkId + 1 to newSpkId + 20. For example, an SPK id
            // of 5000 gives ids 5001 to 5020.
            Triple(it + newSpkId, kp.secretKey, kp.publicKey)
        }
        val oneTimePrekeys = newPrekeys.map {
            OneTimePrekeyDto(prekeyId = it.first, kyberPublicKey = it.third)
        }
        // If this throws, nothing below runs, so the stored SPK, its id and the one-time secrets
        // stay as they were.
        api.uploadPrekeys(UploadPrekeysRequest(signedPrekey = signedPrekey, oneTimePrekeys = oneTimePrekeys))

        // Commit local state ONLY after server accepted the new SPK.
        // Keep the previous SPK secret around.
        val previousSecret = prefs.signedPrekeySecret
        // On the very first bootstrap there is no old secret, and the previous slot is left
        // untouched.
        if (previousSecret != null) {
            prefs.previousSignedPrekeySecret = previousSecret
        }
        prefs.signedPrekeySecret = spk.secretKey
        prefs.signedPrekeyId = newSpkId
        // Each secret is stored under the same id that was uploaded, so it can be looked up by
        // that id.
        newPrekeys.forEach {
            prefs.setOneTimePrekeySecret(it.first, it.second)
        }

        android.util.Log.d(
            "AuthRepo",
            "Uploaded 1 signed + ${oneTimePrekeys.size} one-time prekeys",
        )
    }
}
