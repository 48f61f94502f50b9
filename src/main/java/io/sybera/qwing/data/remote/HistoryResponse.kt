/*
 * Holds a list of PendingMessageDto records as one response object.
 */
package io.sybera.qwing.data.remote

data class HistoryResponse(
    val messages: List<PendingMessageDto>
)
