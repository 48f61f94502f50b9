package io.sybera.qwing.data.remote

/**
 * A pending call offer.
 */
data class CallOfferDto(
    val callerId: String,
    val offer: String
)
