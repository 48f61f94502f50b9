package io.sybera.qwing.ui.screens.recovery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors

/**
 * Holds the Back button's row content as one lambda, created once with the object, so every caller
 * reuses the same instance.
 */
internal object ComposableSingletonsMnemonicRestoreScreenKt {
    // Label of the "Back" text button on the mnemonic restore screen.
    val backLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Back",
            color = QwingColors.textSecondary,
            fontSize = 14.sp
        )
    }
}
