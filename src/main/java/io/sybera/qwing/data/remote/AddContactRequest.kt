package io.sybera.qwing.data.remote

/** Request body for add-contact endpoint */
data class AddContactRequest(
    val contactPublicKey: String
)
