package io.sybera.qwing.ui.screens.wallet

/** One contact's wallet address. */
data class ContactWalletEntry(
    val contactId: String,
    val displayName: String,
    val address: String,
)
