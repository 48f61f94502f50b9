package io.sybera.qwing.ui.screens.onboarding

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import io.sybera.qwing.ui.screens.auth.RecoveryNav
import io.sybera.qwing.ui.screens.migration.ScanMigrationQRScreen

/**
 * Onboarding nav graph — orchestrates the wizard from welcome →
 * recovery choice → seed reveal → verification → profile. The exit
 * callback is passed in from the host so the host can decide where
 * "done" lands.
 */
@Composable
fun OnboardingNav(onComplete: () -> Unit) {
    val model: OnboardingViewModel = hiltViewModel()

    var step by remember { mutableStateOf<Step>(Step.Welcome) }
    var showScanMigration by remember { mutableStateOf(false) }
    var showRecovery by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // A failed step is shown as a toast; a phrase that could not be made goes back to the mode
    // choice instead of waiting for words that will not come.
    LaunchedEffect(model.error) {
        model.error?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            model.clearError()
            if (step == Step.MnemonicDisplay) step = Step.ChooseMode
        }
    }

    // Overlays take precedence over the wizard. The `remember` calls above still run before this
    // return, so `step` survives and cancelling lands back on the same step.
    if (showScanMigration) {
        ScanMigrationQRScreen(
            onCancel = { showScanMigration = false },
            onComplete = onComplete,
        )
        return
    }

    if (showRecovery) {
        // Welcome owns the existing-user recovery path.
        RecoveryNav(
            onSuccess = onComplete,
            onCancel = { showRecovery = false },
        )
        return
    }

    // Captured into a val so the `is Step.SetupProfile` branch can read `s.pendingMnemonic` inside
    // its lambdas; the delegated `step` var cannot be smart-cast.
    when (val s = step) {
        Step.Welcome -> WelcomeScreen(
            onContinue = { step = Step.ChooseMode },
            onMigrate = { showScanMigration = true },
            onRestore = { showRecovery = true },
        )

        Step.ChooseMode -> ChooseRecoveryModeScreen { mode ->
            when (mode) {
                RecoveryMode.Mnemonic -> {
                    // The phrase is requested before the step changes, so the display step reads
                    // words from this request.
                    model.generatePhrase()
                    step = Step.MnemonicDisplay
                }
                RecoveryMode.None -> {
                    step = Step.NoRecoveryConfirm
                }
            }
        }

        Step.MnemonicDisplay -> {
            // `generatedWords` can still be empty when this step first composes. Showing a spinner
            // until words arrive (or the error above leads back) keeps the display screen from
            // rendering an empty phrase.
            if (model.generatedWords.isNotEmpty()) {
                MnemonicDisplayScreen(
                    words = model.generatedWords,
                    onDone = { step = Step.MnemonicVerify },
                    onBack = { step = Step.ChooseMode },
                )
            } else {
                LoadingFiller()
            }
        }

        Step.MnemonicVerify -> MnemonicVerifyScreen(
            words = model.generatedWords,
            onVerified = { step = Step.SetupProfile(pendingMnemonic = true) },
            onBack = { step = Step.MnemonicDisplay },
        )

        Step.NoRecoveryConfirm -> NoRecoveryConfirmDialog(
            onConfirm = { step = Step.SetupProfile(pendingMnemonic = false) },
            onCancel = { step = Step.ChooseMode },
        )

        is Step.SetupProfile -> ProfileSetupStep(
            isWorking = model.working,
            onContinue = { name, emoji, color ->
                model.setProfileChoices(name, emoji, color)
                if (s.pendingMnemonic) {
                    // Profile choices are recorded on the model before either finish call runs.
                    model.finishMnemonic(onComplete)
                } else {
                    model.finishNoRecovery(onComplete)
                }
            },
            onBack = {
                step = if (s.pendingMnemonic) Step.MnemonicVerify else Step.ChooseMode
            },
        )
    }
}

@Composable
private fun LoadingFiller() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}
