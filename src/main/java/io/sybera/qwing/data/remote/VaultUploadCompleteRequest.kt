package io.sybera.qwing.data.remote

/**
 * uploadId comes from VaultUploadInitResponse; storageKey is sent alongside it.
 */
data class VaultUploadCompleteRequest(val uploadId: String, val storageKey: String)
