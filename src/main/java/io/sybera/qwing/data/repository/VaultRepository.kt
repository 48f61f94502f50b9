package io.sybera.qwing.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.VaultUploadCompleteRequest
import io.sybera.qwing.data.remote.VaultUploadInitRequest
import io.sybera.qwing.domain.model.VaultFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * File-private, so it does not clash with WalletRepository.kt's TAG here.
 */
private const val TAG = "VaultRepo"

@Singleton
class VaultRepository @Inject constructor(
    private val api: QwingApi,
    private val crypto: CryptoProvider,
    private val securePrefs: SecurePrefs,
    private val keystoreManager: KeystoreManager,
    @ApplicationContext private val context: Context,
) {
    companion object {
        private const val GCM_IV_LENGTH = 12
        private const val GCM_TAG_BITS = 128
        /**
         * 500 × 1024 × 1024 = 524,288,000 bytes, the media cache size cap.
         */
        private const val MAX_TOTAL_BYTES = 500L * 1024 * 1024
        /** Upload limit shown to the user, in MB. */
        private const val MAX_SHARED_UPLOAD_DISPLAY_MB = 25L
        /** 25 MB backend limit in bytes: 25 × 1024 × 1024 = 26,214,400. */
        private const val MAX_BACKEND_UPLOAD_BYTES = MAX_SHARED_UPLOAD_DISPLAY_MB * 1024L * 1024L
        /** Max bytes copied from a picked URI into the media cache. */
        private const val MAX_COPY_BYTES = 200L * 1024 * 1024
        /**
         * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
         */
        private const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000 // 30 days
        /**
         * Plaintext cap is therefore 26,214,400 − 28 = 26,214,372 bytes, so nonce + ciphertext +
         * tag is exactly 26,214,400 at most.
         */
        private const val GCM_OVERHEAD_BYTES = 28L // 12-byte nonce + 16-byte GCM tag
        /** Plaintext cap so that nonce + ciphertext + tag fit the backend limit. */
        private const val MAX_SHARED_UPLOAD_BYTES = MAX_BACKEND_UPLOAD_BYTES - GCM_OVERHEAD_BYTES
    }

    val maxSharedUploadBytes: Long get() = MAX_SHARED_UPLOAD_BYTES
    val maxSharedUploadDisplayMb: Long get() = MAX_SHARED_UPLOAD_DISPLAY_MB

    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val secureRandom = SecureRandom()
    private val vaultInitMutex = Mutex()

    /**
     * Runs on the IO scope without blocking construction; cleanupDecryptedFiles swallows its own
     * errors.
     */
    init {
        // Clean up stale decrypted vault files from previous session
        cleanupScope.launch { cleanupDecryptedFiles() }
    }

    /**
     * Initialize vault master key if not yet created.
     */
    suspend fun initializeVault() = vaultInitMutex.withLock {
        // Migrate from SharedPreferences to Keystore if needed
        migrateVaultMasterKeyIfNeeded()

        if (securePrefs.vaultMasterKeyWrapped == null) {
            // Generate a random 256-bit master key for the vault
            val key = ByteArray(32)
            secureRandom.nextBytes(key)
            // Hex is built before the bytes are zeroed; reversing these two lines would wrap a key
            // of all zeros.
            val keyHex = key.joinToString("") { "%02x".format(it) }
            key.fill(0)
            val wrapped = keystoreManager.wrapHexToBase64("qwing_vault_master_wrap", keyHex)
            securePrefs.vaultMasterKeyWrapped = wrapped
        }
        Unit
    }

    /**
     * One-time migration: if vault master key exists in SharedPreferences but not
     * in Keystore-wrapped storage, wrap it and clear the old value.
     */
    private fun migrateVaultMasterKeyIfNeeded() {
        val legacyKey = securePrefs.vaultMasterKey ?: return
        if (securePrefs.vaultMasterKeyWrapped != null) {
            // Already migrated — just clear legacy
            securePrefs.vaultMasterKey = null
            return
        }
        try {
            // The wrapped key is written before the legacy value is cleared, so a crash in between
            // leaves both and the next call takes the "already migrated" branch.
            val wrapped = keystoreManager.wrapHexToBase64("qwing_vault_master_wrap", legacyKey)
            securePrefs.vaultMasterKeyWrapped = wrapped
            securePrefs.vaultMasterKey = null // Clear legacy plaintext
            Log.d("VaultRepo", "Migrated vault master key to Keystore-wrapped storage")
        } catch (e: Exception) {
            // On failure the legacy key is kept, so the migration is retried on the next
            // initializeVault call.
            Log.e("VaultRepo", "Failed to migrate vault master key: ${e.message}")
        }
    }

    /** Retrieve the master key hex string, unwrapping through Keystore. On-demand only. */
    private fun getVaultKeyHex(): String {
        val wrapped = securePrefs.vaultMasterKeyWrapped
            ?: throw IllegalStateException("Vault master key not initialized")
        return keystoreManager.unwrapBase64ToHex("qwing_vault_master_wrap", wrapped)
    }

    // Derived key for vault file data encryption
    private fun getVaultDataKey(): SecretKeySpec {
        val masterKeyHex = getVaultKeyHex()
        // The derivation labels must stay unchanged; a different label yields a different key and
        // existing blobs or metadata no longer decrypt.
        return keystoreManager.deriveKey(masterKeyHex, "vault-data-encryption")
    }

    // Derived key for vault metadata encryption (distinct from data key)
    private fun getVaultMetadataKey(): SecretKeySpec {
        val masterKeyHex = getVaultKeyHex()
        return keystoreManager.deriveKey(masterKeyHex, "vault-metadata-encryption")
    }

    private fun encryptAesGcm(data: ByteArray): ByteArray {
        val iv = ByteArray(GCM_IV_LENGTH)
        secureRandom.nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, getVaultDataKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        val encrypted = cipher.doFinal(data)
        // Stored layout is 12-byte nonce, then ciphertext, then 16-byte tag, e.g. a 1,000-byte
        // file becomes 1,028 bytes. decryptAesGcm relies on this layout.
        return iv + encrypted
    }

    private fun decryptAesGcm(data: ByteArray): ByteArray {
        // Input shorter than 12 bytes makes copyOfRange throw; a wrong key or altered bytes make
        // doFinal throw on tag check.
        val iv = data.copyOfRange(0, GCM_IV_LENGTH)
        val ciphertext = data.copyOfRange(GCM_IV_LENGTH, data.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, getVaultDataKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return cipher.doFinal(ciphertext)
    }

    private fun encryptMetadata(plaintext: String): String {
        val iv = ByteArray(GCM_IV_LENGTH)
        secureRandom.nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, getVaultMetadataKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        val encrypted = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return (iv + encrypted).joinToString("") { "%02x".format(it) }
    }

    /**
     * Decrypt metadata that may have been encrypted with the metadata key,
     * the data key or the raw master key.
     */
    private fun decryptMetadata(hex: String): String? {
        val bytes = try { hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray() } catch (_: Exception) { return null }
        // Returns null for non-hex input or anything with no bytes after the nonce.
        if (bytes.size <= GCM_IV_LENGTH) return null
        val iv = bytes.copyOfRange(0, GCM_IV_LENGTH)
        val ciphertext = bytes.copyOfRange(GCM_IV_LENGTH, bytes.size)

        // Try metadata key first
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, getVaultMetadataKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
            return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } catch (_: Exception) { /* fall through */ }

        // Fall back to data key
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, getVaultDataKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
            return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } catch (_: Exception) { /* fall through */ }

        // Fall back to the raw master key
        try {
            val keyHex = getVaultKeyHex()
            val keyBytes = keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val oldKey = SecretKeySpec(keyBytes, "AES")
            // SecretKeySpec keeps its own copy of the key bytes, so zeroing the array here does
            // not affect oldKey.
            keyBytes.fill(0)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, oldKey, GCMParameterSpec(GCM_TAG_BITS, iv))
            return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } catch (_: Exception) { /* fall through */ }

        return null
    }

    suspend fun loadFiles(): List<VaultFile> {
        initializeVault()
        val response = api.getVaultFiles()
        return response.files.map { file ->
            VaultFile(
                id = file.id,
                name = decryptMetadataName(file.encryptedMetadata) ?: "Encrypted file",
                size = file.sizeBytes,
                type = guessTypeFromName(decryptMetadataName(file.encryptedMetadata) ?: ""),
                createdAt = try {
                    Instant.parse(file.createdAt).toEpochMilli()
                } catch (_: Exception) {
                    // An unparseable timestamp falls back to the current time instead of failing
                    // the whole list.
                    System.currentTimeMillis()
                },
            )
        }
    }

    /**
     * Encrypt and upload a file from a content URI.
     */
    suspend fun uploadFile(uri: Uri, name: String): VaultFile = withContext(Dispatchers.IO) {
        initializeVault()

        val fileBytes = readContentUriBytesCapped(uri, MAX_SHARED_UPLOAD_BYTES)

        // Encrypt with AES-GCM
        val encrypted = encryptAesGcm(fileBytes)
        // The hash covers the uploaded bytes including the nonce, and the same value is sent at
        // init and complete.
        val fileHash = crypto.sha256(encrypted)
        val encryptedMetadata = encryptMetadata(name)

        // Init upload
        val initResponse = api.initVaultUpload(
            VaultUploadInitRequest(
                fileHash = fileHash,
                sizeBytes = encrypted.size,
                encryptedMetadata = encryptedMetadata,
            )
        )

        // Upload encrypted data
        val requestBody = encrypted.toRequestBody("application/octet-stream".toMediaType())
        api.uploadVaultFileData(initResponse.uploadId, requestBody)

        // Complete upload
        api.completeVaultUpload(
            VaultUploadCompleteRequest(
                uploadId = initResponse.uploadId,
                fileHash = fileHash,
            )
        )

        // sizeBytes here is the plaintext size, while the server was told encrypted.size
        // (plaintext + 28).
        VaultFile(
            id = initResponse.uploadId,
            name = name,
            size = fileBytes.size.toLong(),
            type = guessTypeFromName(name),
            createdAt = System.currentTimeMillis(),
        )
    }

    /**
     * Download and decrypt a vault file, saving to cache.
     * Files are cached in cacheDir/vault/ and cleared on app startup.
     */
    suspend fun downloadFile(fileId: String, fileName: String? = null): Uri = withContext(Dispatchers.IO) {
        initializeVault()
        val responseBody = api.downloadVaultFileData(fileId)
        val encrypted = responseBody.bytes()
        val decrypted = decryptAesGcm(encrypted)

        val cacheDir = File(context.cacheDir, "vault")
        // Files here are removed at startup by cleanupDecryptedFiles and also marked deleteOnExit.
        cacheDir.mkdirs()

        // Preserve file extension
        val ext = if (fileName != null) {
            val suffix = fileName.substringAfterLast('.', "")
            if (suffix.isNotEmpty()) ".$suffix" else ".bin"
        } else ".bin"
        // Strip path separators from fileId to prevent traversal
        val safeFileId = fileId.replace(Regex("[/\\\\]"), "").replace("..", "")
        val file = File(cacheDir, "$safeFileId$ext")
        if (!file.canonicalPath.startsWith(cacheDir.canonicalPath)) {
            throw IllegalArgumentException("Invalid fileId: path traversal detected")
        }
        try {
            file.writeBytes(decrypted)
            file.deleteOnExit()
            Uri.fromFile(file)
        } catch (e: Exception) {
            // A failed write leaves no partial file behind, and the original exception is still
            // thrown.
            file.delete() // Clean up partial file on failure
            throw e
        }
    }

    /** Cache file for decrypted chat media. */
    fun getMediaCacheFile(fileId: String, extension: String = ""): File {
        val dir = File(context.cacheDir, "media")
        dir.mkdirs()
        // Strip any path separators from fileId to prevent traversal
        val safeFileId = fileId.replace(Regex("[/\\\\]"), "").replace("..", "")
        val file = File(dir, "$safeFileId$extension")
        // Ensure the file is actually within the media directory
        if (!file.canonicalPath.startsWith(dir.canonicalPath)) {
            throw IllegalArgumentException("Invalid fileId: path traversal detected")
        }
        return file
    }

    /** Cache file for decrypted video thumbnails. */
    fun getThumbCacheFile(fileId: String): File {
        val dir = File(context.cacheDir, "media")
        dir.mkdirs()
        val safeFileId = fileId.replace(Regex("[/\\\\]"), "").replace("..", "")
        val file = File(dir, "${safeFileId}_thumb.jpg")
        if (!file.canonicalPath.startsWith(dir.canonicalPath)) {
            throw IllegalArgumentException("Invalid fileId: path traversal detected")
        }
        return file
    }

    /**
     * Download a vault file to the media cache.
     * Returns immediately if already cached.
     */
    suspend fun downloadToMediaCache(
        fileId: String,
        extension: String = "",
    ): Uri = withContext(Dispatchers.IO) {
        val cacheFile = getMediaCacheFile(fileId, extension)
        // A non-empty cached file is returned without initializing the vault or touching the
        // network; an empty leftover file is fetched again.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            return@withContext Uri.fromFile(cacheFile)
        }
        // Download + decrypt from vault
        initializeVault()
        val responseBody = api.downloadVaultFileData(fileId)
        val encrypted = responseBody.bytes()
        val decrypted = decryptAesGcm(encrypted)
        cacheFile.writeBytes(decrypted)
        trimMediaCache()
        Uri.fromFile(cacheFile)
    }

    /**
     * Copy picked media into the media cache.
     * Returns the original uri if the copy fails or exceeds the size cap.
     */
    fun copyToMediaCache(
        uri: Uri,
        fileId: String,
        extension: String = "",
    ): Uri {
        val cacheFile = getMediaCacheFile(fileId, extension)
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(cacheFile).use { output ->
                    val buffer = ByteArray(8192)
                    var totalBytes = 0L
                    var bytesRead: Int
                    // The size check runs before writing, so at most MAX_COPY_BYTES (200 MB) ever
                    // reach the file before it is deleted and the original uri returned.
                    while (input.read(buffer).also { bytesRead = it } > 0) {
                        totalBytes += bytesRead
                        if (totalBytes > MAX_COPY_BYTES) {
                            output.flush()
                            cacheFile.delete()
                            return uri
                        }
                        output.write(buffer, 0, bytesRead)
                    }
                }
            }
        } catch (_: Exception) {
            // Any read or write error also falls back to the original uri.
            cacheFile.delete()
            return uri
        }
        trimMediaCache()
        return Uri.fromFile(cacheFile)
    }

    /**
     * Encrypt a chat media file with a random AES key, upload as shared vault blob,
     * return (fileId, randomKeyHex).
     */
    suspend fun uploadSharedFile(
        uri: Uri,
        name: String,
        recipientId: String,
    ): Pair<String, String> = withContext(Dispatchers.IO) {
        // Read plaintext, enforcing max size before encryption expands data
        val plaintext = readContentUriBytesCapped(uri, MAX_SHARED_UPLOAD_BYTES)
        uploadSharedBytes(plaintext, name, recipientId)
    }

    /**
     * Encrypt and upload raw bytes as a shared vault blob.
     */
    suspend fun uploadSharedBytes(
        fileBytes: ByteArray,
        name: String,
        recipientId: String,
    ): Pair<String, String> = withContext(Dispatchers.IO) {
        // Checked here as well because callers may pass bytes that did not go through
        // readContentUriBytesCapped; exactly the cap is allowed.
        if (fileBytes.size > MAX_SHARED_UPLOAD_BYTES) {
            throw IllegalArgumentException(uploadLimitMessage())
        }

        // Generate random AES-256 key for this file
        val fileKeyBytes = ByteArray(32)
        secureRandom.nextBytes(fileKeyBytes)
        // The hex is captured before zeroing; it is returned to the caller and is the only way to
        // decrypt this blob.
        val fileKeyHex = fileKeyBytes.joinToString("") { "%02x".format(it) }
        val fileKey = SecretKeySpec(fileKeyBytes, "AES")
        // SecretKeySpec holds its own copy, so fileKey stays usable after the array is cleared.
        fileKeyBytes.fill(0) // Clear plaintext key bytes from memory

        // Encrypt file content
        val iv = ByteArray(GCM_IV_LENGTH)
        secureRandom.nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, fileKey, GCMParameterSpec(GCM_TAG_BITS, iv))
        val ciphertext = cipher.doFinal(fileBytes)
        val encrypted = iv + ciphertext

        val fileHash = crypto.sha256(encrypted)

        // Encrypt metadata with the random key
        val metaIv = ByteArray(GCM_IV_LENGTH)
        // Content and metadata share fileKey, so each needs its own random nonce.
        secureRandom.nextBytes(metaIv)
        val metaCipher = Cipher.getInstance("AES/GCM/NoPadding")
        metaCipher.init(Cipher.ENCRYPT_MODE, fileKey, GCMParameterSpec(GCM_TAG_BITS, metaIv))
        val metaEncrypted = metaCipher.doFinal(name.toByteArray(Charsets.UTF_8))
        val encryptedMetadata = (metaIv + metaEncrypted).joinToString("") { "%02x".format(it) }

        // Init upload as shared vault blob
        val initResponse = api.initVaultUpload(
            VaultUploadInitRequest(
                fileHash = fileHash,
                sizeBytes = encrypted.size,
                encryptedMetadata = encryptedMetadata,
                isShared = true,
                recipientId = recipientId,
            )
        )

        // Upload encrypted data
        val requestBody = encrypted.toRequestBody("application/octet-stream".toMediaType())
        api.uploadVaultFileData(initResponse.uploadId, requestBody)

        // Complete upload
        api.completeVaultUpload(
            VaultUploadCompleteRequest(
                uploadId = initResponse.uploadId,
                fileHash = fileHash,
            )
        )

        // Cache plaintext locally so sender doesn't re-download
        try {
            // Lowercased extension is kept only when it is 1 to 6 characters, e.g. "clip.MP4"
            // gives ".mp4".
            val ext = name.substringAfterLast('.', "").lowercase()
                .let { if (it.isNotEmpty() && it.length <= 6) ".$it" else "" }
            val cacheFile = getMediaCacheFile(initResponse.uploadId, ext)
            cacheFile.writeBytes(fileBytes)
            trimMediaCache()
        } catch (_: Exception) { }

        Pair(initResponse.uploadId, fileKeyHex)
    }

    /** Read a content URI into bytes, throwing if the source exceeds [maxBytes]. */
    private fun readContentUriBytesCapped(uri: Uri, maxBytes: Long): ByteArray {
        // Declared length allows an early rejection; -1 or an unreadable descriptor gives null,
        // and the streaming count below still enforces the cap.
        val declaredSize = try {
            context.contentResolver.openAssetFileDescriptor(uri, "r")
                ?.use { it.length.takeIf { n -> n >= 0 } }
        } catch (_: Exception) { null }
        if (declaredSize != null && declaredSize > maxBytes) {
            throw IllegalArgumentException(uploadLimitMessage())
        }

        val bytes = ByteArrayOutputStream()
        val inputStream = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("Cannot read file")
        inputStream.use { input ->
            val buffer = ByteArray(8192)
            var total = 0L
            var read: Int
            while (input.read(buffer).also { read = it } > 0) {
                total += read
                // Exceeding maxBytes throws IllegalArgumentException with the user-facing limit
                // message; exactly maxBytes is accepted.
                if (total > maxBytes) {
                    throw IllegalArgumentException(uploadLimitMessage())
                }
                bytes.write(buffer, 0, read)
            }
        }
        return bytes.toByteArray()
    }

    private fun uploadLimitMessage(): String =
        "Files over $MAX_SHARED_UPLOAD_DISPLAY_MB MB are not supported yet"

    /**
     * Download and decrypt a shared vault blob using its per-file key.
     * Caches decrypted result in cacheDir/media/.
     */
    suspend fun downloadSharedMedia(
        fileId: String,
        fileKeyHex: String,
        extension: String = "",
    ): Uri = withContext(Dispatchers.IO) {
        val cacheFile = getMediaCacheFile(fileId, extension)
        if (cacheFile.exists() && cacheFile.length() > 0) {
            return@withContext Uri.fromFile(cacheFile)
        }

        // SecretKeySpec copies the bytes, so clearing keyBytes afterwards does not affect fileKey.
        val keyBytes = fileKeyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val fileKey = SecretKeySpec(keyBytes, "AES")
        keyBytes.fill(0) // Clear plaintext key bytes from memory
        val rawBytes = downloadSharedOrOwnedBytes(fileId)

        // Same layout as uploadSharedBytes: 12-byte nonce followed by ciphertext and tag.
        val iv = rawBytes.copyOfRange(0, GCM_IV_LENGTH)
        val ciphertext = rawBytes.copyOfRange(GCM_IV_LENGTH, rawBytes.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, fileKey, GCMParameterSpec(GCM_TAG_BITS, iv))
        val decrypted = cipher.doFinal(ciphertext)

        cacheFile.writeBytes(decrypted)
        trimMediaCache()
        Uri.fromFile(cacheFile)
    }

    /** Fetch a blob through the shared endpoint, falling back to the own vault endpoint on 403/404. */
    private suspend fun downloadSharedOrOwnedBytes(fileId: String): ByteArray {
        return try {
            api.downloadSharedFileData(fileId).bytes()
        } catch (e: HttpException) {
            // Only 403 and 404 fall back to the own-vault endpoint; other HTTP codes and non-HTTP
            // errors propagate.
            if (e.code() == 403 || e.code() == 404) {
                api.downloadVaultFileData(fileId).bytes()
            } else {
                throw e
            }
        }
    }

    suspend fun deleteFile(fileId: String) {
        api.deleteVaultFile(fileId)
    }

    private fun decryptMetadataName(encrypted: String?): String? {
        if (encrypted == null) return null
        // When no key decrypts the hex, the hex string itself is returned as the name.
        return decryptMetadata(encrypted) ?: encrypted
    }

    /** Remove decrypted vault files from the previous session, migrate legacy media and trim the media cache. */
    fun cleanupDecryptedFiles() {
        try {
            val vaultDir = File(context.cacheDir, "vault")
            if (vaultDir.exists()) {
                vaultDir.listFiles()?.forEach { it.delete() }
            }
            migrateLegacyMediaCache()
            trimMediaCache()
        } catch (_: Exception) { /* Best-effort cleanup */ }
    }

    /** Move media from legacy filesDir/media into cacheDir/media. */
    private fun migrateLegacyMediaCache() {
        val legacyDir = File(context.filesDir, "media")
        if (!legacyDir.exists()) return
        val cacheMediaDir = File(context.cacheDir, "media")
        cacheMediaDir.mkdirs()
        legacyDir.listFiles()?.forEach { file ->
            if (!file.isFile || file.length() <= 0L) {
                file.deleteRecursively()
                return@forEach
            }
            val safeName = file.name.replace(Regex("[/\\\\]"), "").replace("..", "")
            if (safeName.isBlank()) {
                file.delete()
                return@forEach
            }
            val target = File(cacheMediaDir, safeName)
            try {
                // An existing non-empty target is kept; the legacy file is deleted in either case,
                // and a failed copy is silently dropped.
                if (!target.exists() || target.length() == 0L) {
                    file.copyTo(target, overwrite = true)
                    // Keeping the original timestamp lets trimMediaCache age the file correctly
                    // instead of treating it as new.
                    target.setLastModified(file.lastModified())
                }
            } catch (_: Exception) {
            } finally {
                file.delete()
            }
        }
        legacyDir.delete()
    }

    /** Evict cached media older than 30 days or exceeding 500 MB total. LRU order. */
    fun trimMediaCache() {
        val mediaDir = File(context.cacheDir, "media")
        if (!mediaDir.exists()) return
        // Ascending lastModified, so both passes consider the oldest files first.
        val files = mediaDir.listFiles()?.sortedBy { it.lastModified() } ?: return
        val now = System.currentTimeMillis()
        // First pass: remove files older than MAX_AGE
        val remaining = files.filter { file ->
            if (now - file.lastModified() > MAX_AGE_MS) {
                file.delete()
                false
            } else true
        }
        // Second pass: evict LRU until under size cap
        var totalBytes = remaining.sumOf { it.length() }
        for (file in remaining) {
            // Eviction stops as soon as the total is at or below 524,288,000 bytes.
            if (totalBytes <= MAX_TOTAL_BYTES) break
            totalBytes -= file.length()
            file.delete()
        }
    }

    /** Remove vault-only cached files (does not clear the media cache). */
    fun cleanupVaultCache() {
        try {
            val vaultDir = File(context.cacheDir, "vault")
            if (vaultDir.exists()) {
                vaultDir.listFiles()?.forEach { it.delete() }
            }
        } catch (_: Exception) { /* Best-effort cleanup */ }
    }

    private fun guessTypeFromName(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        // A name without an extension, or an unlisted extension, maps to "document".
        return when (ext) {
            "jpg", "jpeg", "png", "gif", "webp", "bmp" -> "image"
            "mp4", "mkv", "avi", "mov", "webm" -> "video"
            "mp3", "wav", "ogg", "flac", "aac", "m4a" -> "audio"
            "pdf" -> "pdf"
            "zip", "rar", "7z", "tar", "gz" -> "archive"
            else -> "document"
        }
    }
}
