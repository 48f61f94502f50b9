/*
 * Holds the auth screen's state, read by the step content and its composables.
 */
package io.sybera.qwing.ui.screens.auth

import io.sybera.qwing.domain.model.User

/**
 * Defaults give a fresh start: the welcome step, no user, no error, and an empty name.
 */
data class AuthUiState(
    val step: AuthStep = AuthStep.WELCOME,
    val isLoading: Boolean = false,
    val hasKeys: Boolean = false,
    val user: User? = null,
    val error: String? = null,
    val isAuthenticated: Boolean = false,
    val displayName: String = "",
    val generationProgress: String = "",
    val showRegLockDialog: Boolean = false,
)
