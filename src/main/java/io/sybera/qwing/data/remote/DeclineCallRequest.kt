/*
 * Wraps a single caller id in a field spelled caller_id, unlike CallOfferDto's callerId.
 */
package io.sybera.qwing.data.remote

data class DeclineCallRequest(
    val caller_id: String
)
