/*
 * Renders the same "Cancel" text, secondary colour and 15 sp size as the outlined label, so
 * nothing here makes it larger.
 */
package io.sybera.qwing.ui.screens.migration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors

@Composable
private fun RowScope.ScanMigrationCancelOutlinedLargeLabel() {
    Text(
        text     = "Cancel",
        color    = QwingColors.textSecondary,
        fontSize = 15.sp,
    )
}
