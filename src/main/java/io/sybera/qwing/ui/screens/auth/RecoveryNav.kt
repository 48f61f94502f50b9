package io.sybera.qwing.ui.screens.auth

import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import io.sybera.qwing.ui.screens.recovery.MnemonicRestoreScreen
import io.sybera.qwing.ui.screens.recovery.RestoreResultScreen

/**
 * Recovery flow host: collects the recovery phrase, restores the account and
 * shows the result. [onSuccess] leaves the flow after a restore, [onCancel]
 * backs out of the phrase entry.
 */
@Composable
fun RecoveryNav(
    onSuccess: () -> Unit,
    onCancel: () -> Unit,
) {
    val vm: RecoveryViewModel = hiltViewModel()

    // Once a restore finishes, the result screen replaces phrase entry, and back no longer reaches
    // the cancel callback.
    if (vm.done) {
        RestoreResultScreen(displayName = vm.restoredName, onContinue = onSuccess)
    } else {
        MnemonicRestoreScreen(
            isWorking = vm.working,
            error = vm.error,
            onSubmit = vm::restore,
            onCancel = onCancel,
        )
    }
}
