package io.sybera.qwing.ui.screens.settings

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
    val context = LocalContext.current

    // A failed fetch or re-keying is shown as a toast. Without words to show the flow goes back (and
    // does so again if reopened on this view model); a failed re-keying stays on its step.
    LaunchedEffect(vm.error) {
        vm.error?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            if (vm.words.isEmpty()) onBack() else vm.clearError()
        }
    }

    when {
        // LaunchedEffect(Unit) fires onComplete once when this branch enters composition, not on
        // every recomposition.
        vm.done -> LaunchedEffect(Unit) { onComplete() }
        // An empty list means the begin call has not returned words yet, or failed (see above).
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
