/*
 * Describes one message record whose ciphertext and creation time are strings, while sender, hs
 * and client id may be null.
 */
package io.sybera.qwing.data.remote

data class PendingMessageDto(
    val id: String,
    val senderId: String?,
    val messageCiphertext: String,
    val hs: String? = null,
    val messageType: String = "text",
    val selfDestructSecs: Int? = null,
    val createdAt: String,
    val clientId: String? = null
)
