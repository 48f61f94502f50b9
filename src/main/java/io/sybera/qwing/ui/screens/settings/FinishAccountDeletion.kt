package io.sybera.qwing.ui.screens.settings

/**
 * Last step of account deletion: wipes the data kept on this device.
 */
internal suspend fun SettingsViewModel.finishAccountDeletion() = wipeLocalData()
