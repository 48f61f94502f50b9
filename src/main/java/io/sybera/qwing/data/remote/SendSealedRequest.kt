package io.sybera.qwing.data.remote

// ── Send sealed ───────────────────────────────────────────────────────────────

data class SendSealedRequest(
    val recipientId:       String,
    val messageCiphertext: String,
    val hs:                String? = null,
    val selfDestructSecs:  Int?    = null,
    val clientId:          String? = null,
    val silent:            Boolean = false,
)
