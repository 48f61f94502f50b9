package io.sybera.qwing.data.remote

/**
 * Response listing pending call offers.
 */
data class CallOffersResponse(
    val offers: List<CallOfferDto>
)
