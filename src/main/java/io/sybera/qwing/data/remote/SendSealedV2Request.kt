/*
 * Request body for sending a message ciphertext; every other field has a default.
 */
package io.sybera.qwing.data.remote

data class SendSealedV2Request(
    val messageCiphertext: String,
    val hs: String? = null,
    val selfDestructSecs: Int? = null,
    val clientId: String? = null,
    val silent: Boolean = false
)
