package io.sybera.qwing.data.remote

/** Response for check-blocked */
data class BlockedResponse(
    val blocked: Boolean
)
