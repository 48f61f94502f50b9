package io.sybera.qwing.ui.screens.settings

/**
 * UI state model for [SettingsScreen]. Fields cover the screen's
 * confirmation dialogs (logout / delete), PIN prompt state, lightweight
 * error surfaces and storage usage.
 */
data class SettingsUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val loggedOut: Boolean = false,
    val isAccountDeleted: Boolean = false,
    val showDeleteDialog: Boolean = false,
    val showLogoutDialog: Boolean = false,
    val showSealLogoutPinDialog: Boolean = false,
    val showSealLogoutLoginDialog: Boolean = false,
    val sealPinError: String? = null,
    // Shows the PIN dialog for the "Change PIN" flow.
    val showPinDialog: Boolean = false,
    // Shows the PIN dialog for setting up the panic PIN.
    val showPanicPinDialog: Boolean = false,
    // Storage breakdown, in megabytes.
    val storageUsageMb: Float = 0f,
    val dbSizeMb: Float = 0f,
    val cacheSizeMb: Float = 0f,
    val mediaCacheSizeMb: Float = 0f,
)
