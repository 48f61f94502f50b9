package io.sybera.qwing.data.remote

/** Request body for acknowledge endpoint */
data class AckRequest(
    val messageIds: List<String>
)
