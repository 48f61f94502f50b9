package io.sybera.qwing.ui.screens.settings

import io.sybera.qwing.data.repository.AccountSealService

/**
 * Seals the account with [pin]. The returned outcome tells the caller whether
 * the seal happened or why it was declined.
 */
internal suspend fun SettingsViewModel.sealWithPin(pin: String): AccountSealService.SealOutcome =
    accountSealService.seal(pin)
