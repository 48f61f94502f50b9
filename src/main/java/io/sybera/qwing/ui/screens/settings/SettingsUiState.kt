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
    val accountDeleted: Boolean = false,
    val showDeleteConfirm: Boolean = false,
    val showLogoutConfirm: Boolean = false,
    val showSealPinPrompt: Boolean = false,
    val needsPinForLogout: Boolean = false,
    val sealError: String? = null,
    // Shows the PIN dialog for the "Change PIN" flow.
    val showPinDialog: Boolean = false,
    // Shows the PIN dialog for setting up the panic PIN.
    val showPanicPinDialog: Boolean = false,
    // Storage breakdown, in megabytes.
    val storageUsageMb: Float = 0f,
    val storageDatabaseMb: Float = 0f,
    val storageCacheMb: Float = 0f,
    val storageFilesMb: Float = 0f,
)
