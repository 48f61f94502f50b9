/*
 * Renders a "Cancel" label in the theme's secondary text colour at a fixed 15 sp size.
 */
package io.sybera.qwing.ui.screens.migration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors

@Composable
private fun RowScope.ScanMigrationCancelOutlinedLabel() {
    Text(
        text     = "Cancel",
        color    = QwingColors.textSecondary,
        fontSize = 15.sp,
    )
}
