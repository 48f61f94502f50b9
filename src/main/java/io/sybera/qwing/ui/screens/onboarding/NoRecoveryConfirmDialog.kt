package io.sybera.qwing.ui.screens.onboarding

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import io.sybera.qwing.ui.theme.QwingColors

/**
 * Explicit no-recovery confirmation dialog shown before a freshly
 * generated identity is committed.
 *
 * The user has to confirm that the identity is bound to this install and
 * cannot be recovered; cancelling or dismissing the dialog backs out.
 */
@Composable
fun NoRecoveryConfirmDialog(
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // The dialog can end in only two ways: onConfirm or onCancel. It never hides itself, so the
    // host must stop composing it after either one or it stays on screen.
    AlertDialog(
        onDismissRequest = {
            // Dismissing (back-press, tap-outside) is treated as Cancel for
            // safety - never silently commit a fresh seed without the explicit
            // tap on "I UNDERSTAND AND CONTINUE".
            onCancel()
        },
        containerColor = QwingColors.bgSurface,
        titleContentColor = QwingColors.textPrimary,
        textContentColor = QwingColors.textSecondary,
        title = {
            Text(
                "FRESH IDENTITY - NO RECOVERY POSSIBLE",
                style = MaterialTheme.typography.titleMedium,
            )
        },
        text = {
            Text(
                "qTunnel Mobile v0.2.1 does not support cloud backup, " +
                    "phrase-based restore, or device migration. Your identity " +
                    "will be generated on this device only and cannot be " +
                    "recovered if you uninstall the app or replace the " +
                    "device.\n\n" +
                    "If you already have a phrase from a previous install of " +
                    "qTunnel, this is NOT recoverable in v0.2.1 - cloud " +
                    "backup + migration land in qTunnel 1.0.2.\n\n" +
                    "Cancel to back out and keep your existing data; " +
                    "continue only if you understand this device's identity " +
                    "is locked to this install.",
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // This button is the only caller of onConfirm. Committing the fresh identity from
                // that callback therefore always takes this explicit tap.
                Text(
                    "I UNDERSTAND AND CONTINUE",
                    color = QwingColors.accent,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                // This button and onDismissRequest both go through onCancel, so a change to cancel
                // handling in the host covers both.
                Text(
                    "CANCEL",
                    color = QwingColors.amber,
                )
            }
        },
    )
}
