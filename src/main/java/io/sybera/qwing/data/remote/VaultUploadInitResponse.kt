/*
 * Pairs the upload id with the URL where the upload is sent.
 */
package io.sybera.qwing.data.remote

data class VaultUploadInitResponse(val uploadId: String, val uploadUrl: String)
