package io.sybera.qwing.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Recovery-and-device-move link rows. Each row hands its click to the
 * matching callback.
 */
@Composable
internal fun SettingsRecoveryLinks(
    onViewRecoveryPhrase: () -> Unit,
    onSetupRecoveryPhrase: () -> Unit,
    onMoveToDevice: () -> Unit,
    recoveryMode: State<String?>,
) {
    // Two flavours: show the existing phrase for accounts in mnemonic
    // mode, otherwise offer to generate one.
    if (recoveryMode.value == "mnemonic") {
        // Reading recoveryMode.value here subscribes this composable, so the row swaps when the
        // mode changes. The match is exact and case-sensitive.
        LegalLinkRow(
            title = "View recovery phrase",
            subtitle = "Show your 24 words to write down again.",
            onClick = onViewRecoveryPhrase,
        )
    } else {
        // Any other mode value, including an unrecognised or differently cased one, lands here and
        // offers setup.
        LegalLinkRow(
            title = "Set up recovery phrase",
            subtitle = "Generate 24 words to restore your account on another device.",
            onClick = onSetupRecoveryPhrase,
        )
    }
    // Cross-device account migration via QR.
    LegalLinkRow(
        title = "Move to new device",
        subtitle = "Transfer this account to another phone via QR scan.",
        onClick = onMoveToDevice,
    )
}
