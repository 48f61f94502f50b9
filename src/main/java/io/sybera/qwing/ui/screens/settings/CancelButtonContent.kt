/*
 * Draws a plain Cancel label in the secondary text color; being a RowScope extension, it can only
 * be called inside a row slot.
 */
package io.sybera.qwing.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.sybera.qwing.ui.theme.QwingColors

@Composable
internal fun RowScope.CancelButtonContent() {
    Text("Cancel", color = QwingColors.textSecondary)
}
