package io.sybera.qwing.data.repository

/**
 * File-private, so it does not clash with VaultRepository.kt's TAG here.
 */
private const val TAG = "WalletRepo"
