/*
 * Holds a list of PendingMessageDto records, the same shape as HistoryResponse.
 */
package io.sybera.qwing.data.remote

data class PendingMessagesResponse(
    val messages: List<PendingMessageDto>
)
