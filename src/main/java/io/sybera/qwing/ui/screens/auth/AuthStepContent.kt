/*
 * Builds the content lambda for the auth screen's animated step switch and maps each step to its
 * composable. The screen's states are passed as State holders and only read inside the returned
 * lambda, so each step's content sees current values when it composes. User actions go to the view
 * model, except restore, which is handed back to the caller.
 */
package io.sybera.qwing.ui.screens.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import io.sybera.qwing.ui.screens.onboarding.ProfileSetupStep

/** Content of the auth screen's AnimatedContent, chosen by the current [AuthStep]. */
internal fun AuthStepContent(
    viewModel: AuthViewModel,
    onRestoreRequested: () -> Unit,
    uiState: State<AuthUiState>,
    logoScale: State<Float>,
    logoVisible: MutableState<Boolean>,
    card0Visible: MutableState<Boolean>,
    card1Visible: MutableState<Boolean>,
    card2Visible: MutableState<Boolean>,
    card3Visible: MutableState<Boolean>,
    buttonsVisible: MutableState<Boolean>,
): @Composable AnimatedContentScope.(AuthStep) -> Unit = { step ->
    when (step) {
        // Passes the logo, the four cards and the buttons their visibility flags as plain
        // booleans.
        AuthStep.WELCOME -> WelcomeContent(
            uiState.value,
            logoScale.value,
            logoVisible.value,
            card0Visible.value,
            card1Visible.value,
            card2Visible.value,
            card3Visible.value,
            buttonsVisible.value,
            { viewModel.onGetStarted() },
            { viewModel.onLogin() },
            onRestoreRequested,
        )
        AuthStep.SETUP_PROFILE -> ProfileSetupStep(
            uiState.value.isLoading,
            { name, _, _ ->
                viewModel.onDisplayNameChanged(name)
                // Only the name from the setup callback is used, and it is stored before
                // continuing.
                viewModel.onContinueWithProfile()
            },
            { viewModel.onBackToWelcome() },
        )
        // Shows the progress text from the state, which is empty by default.
        AuthStep.GENERATING_KEYS -> GeneratingKeysContent(uiState.value.generationProgress)
    }
}
