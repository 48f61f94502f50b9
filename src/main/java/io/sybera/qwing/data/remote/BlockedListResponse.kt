/*
 * Data class wrapping the list of blocked entries as plain strings.
 */
package io.sybera.qwing.data.remote

data class BlockedListResponse(
    val blocked: List<String>
)
