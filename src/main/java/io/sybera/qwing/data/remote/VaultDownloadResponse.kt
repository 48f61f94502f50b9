/*
 * Wraps the single URL that a vault file can be downloaded from.
 */
package io.sybera.qwing.data.remote

data class VaultDownloadResponse(val downloadUrl: String)
