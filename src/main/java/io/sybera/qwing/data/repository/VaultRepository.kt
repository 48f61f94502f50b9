package io.sybera.qwing.data.repository

/**
 * File-private, so it does not clash with WalletRepository.kt's TAG here.
 */
private const val TAG = "VaultRepo"
