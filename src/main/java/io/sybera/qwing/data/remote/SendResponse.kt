/*
 * Carries the id and createdAt string that both sealed-send endpoints return.
 */
package io.sybera.qwing.data.remote

data class SendResponse(val id: String, val createdAt: String)
