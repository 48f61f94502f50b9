/*
 * Holds the wallet screen's state as one immutable value; every field has a default, so the
 * no-argument constructor gives the starting state, and a change is a data-class copy.
 */
package io.sybera.qwing.ui.screens.wallet

import io.sybera.qwing.data.repository.Network
import io.sybera.qwing.data.repository.WalletTransaction
import java.math.BigDecimal

/**
 * Balances keep both keys and amounts as strings, while estimatedFee alone is a BigDecimal.
 */
data class WalletUiState(
    val hasWallet: Boolean = false,
    val address: String? = null,
    val selectedNetwork: Network? = null,
    val balances: Map<String, String> = emptyMap(),
    val isLoading: Boolean = false,
    val isCreating: Boolean = false,
    val isSending: Boolean = false,
    val error: String? = null,
    val mnemonic: String? = null,
    val txHash: String? = null,
    val privateKey: String? = null,
    val estimatedFee: BigDecimal? = null,
    val transactions: List<WalletTransaction> = emptyList(),
)
