package io.sybera.qwing.ui.screens.settings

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
import androidx.hilt.navigation.compose.hiltViewModel
import io.sybera.qwing.ui.screens.onboarding.MnemonicDisplayScreen
import io.sybera.qwing.ui.screens.onboarding.MnemonicVerifyScreen

/**
 * Drives re-enrollment end to end: begin (fetch fresh words) → show →
 * verify → complete (re-key).
 */
@Composable
fun EnrollMnemonicNav(onComplete: () -> Unit, onBack: () -> Unit) {
    val vm: EnrollViewModel = hiltViewModel()
    // Held only in composition; going back from verify shows the same words again, since they live
    // in the view model.
    var verifying by remember { mutableStateOf(false) }

    when {
        // LaunchedEffect(Unit) fires onComplete once when this branch enters composition, not on
        // every recomposition.
        vm.done -> LaunchedEffect(Unit) { onComplete() }
        // An empty list means the begin call has not returned words yet.
        vm.words.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        !verifying -> MnemonicDisplayScreen(
            words = vm.words,
            onDone = { verifying = true },
            onBack = onBack,
        )
        else -> MnemonicVerifyScreen(
            words = vm.words,
            onVerified = { vm.confirm() },
            onBack = { verifying = false },
        )
    }
}
