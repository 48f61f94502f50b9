package io.sybera.qwing.ui.screens.settings

/**
 * Tell contacts about the wallet state. Turning on broadcasts the wallet
 * address; turning off broadcasts that the wallet is disabled. Best-effort on
 * the network side.
 */
internal suspend fun SettingsViewModel.syncWalletEnabled(enabled: Boolean) {
    // No local wallet setting changes here, so a failed broadcast leaves nothing to roll back.
    try {
        if (enabled) messengerRepo.broadcastWalletAddress()
        else messengerRepo.broadcastWalletDisabled()
    } catch (_: Exception) {
        // Best-effort; a failed broadcast is ignored.
    }
}
