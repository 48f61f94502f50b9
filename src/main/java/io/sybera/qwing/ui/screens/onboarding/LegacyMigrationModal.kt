package io.sybera.qwing.ui.screens.onboarding

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import io.sybera.qwing.ui.theme.QwingColors

/**
 * Legacy install migration modal.
 *
 * Asks the user of a legacy install whether they want to set up their
 * identity from a seed phrase or continue without one. The hosting
 * composable handles the actual phrase entry and the fallback path;
 * this composable only reports the user's choice.
 */
@Composable
fun LegacyMigrationModal(
    onSetUp: () -> Unit,
    onLater: () -> Unit,
) {
    // The empty onDismissRequest keeps the dialog up on back-press or tap-outside. The dialog
    // never hides itself, so the host has to stop showing it once either button's callback fires.
    AlertDialog(
        onDismissRequest = {
            // Dismissing does nothing; the user has to pick one of the
            // two buttons.
        },
        title = {
            Text(
                "LEGACY INSTALL DETECTED",
                style = MaterialTheme.typography.titleMedium,
            )
        },
        text = {
            Text(
                "qTunnel Mobile v1 used a weak identity-derivation scheme " +
                    "that allowed offline brute-force of an attacker who " +
                    "obtained your home directory. Your device's identity " +
                    "needs to be regenerated from a 32-byte seed phrase " +
                    "with proper cryptographic KDF hardening.\n\n" +
                    "If you have your phrase, enter it now. Otherwise, " +
                    "your identity will be rotated to a fresh random " +
                    "UUID and every existing tunnel will need to be re-paired.",
            )
        },
        confirmButton = {
            TextButton(onClick = onSetUp) {
                // Picking this only reports the choice through onSetUp. Phrase entry and
                // identity regeneration are left to the host.
                Text(
                    "SET UP FROM PHRASE",
                    color = QwingColors.accent,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onLater) {
                // This dismiss slot is a real second choice, not a cancel. The text above warns
                // that it rotates the identity and forces every tunnel to be re-paired.
                Text(
                    "CONTINUE WITHOUT PHRASE",
                    color = QwingColors.amber,
                )
            }
        },
    )
}
