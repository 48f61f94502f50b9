package io.sybera.qwing.data.remote

/**
 * uploadId comes from VaultUploadInitResponse; fileHash, the same hash as at init, is sent alongside it.
 */
data class VaultUploadCompleteRequest(val uploadId: String, val fileHash: String)
