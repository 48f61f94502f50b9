/*
 * Wraps a list of VaultFileDto entries in one response body.
 */
package io.sybera.qwing.data.remote

data class VaultFilesResponse(val files: List<VaultFileDto>)
