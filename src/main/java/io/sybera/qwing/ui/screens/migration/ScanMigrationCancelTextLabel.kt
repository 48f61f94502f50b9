/*
 * Renders a "Cancel" label in the secondary colour, for use inside a Row.
 */
package io.sybera.qwing.ui.screens.migration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.sybera.qwing.ui.theme.QwingColors

@Composable
private fun RowScope.ScanMigrationCancelTextLabel() {
    // No fontSize is passed, so the size comes from the text style in scope.
    Text(
        text  = "Cancel",
        color = QwingColors.textSecondary,
    )
}
