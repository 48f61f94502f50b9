/*
 * Renders a bold "Grant" label in the on-accent text colour, inside a Row.
 */
package io.sybera.qwing.ui.screens.migration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import io.sybera.qwing.ui.theme.QwingColors

@Composable
private fun RowScope.ScanMigrationGrantLabel() {
    // The text is passed by position, and the size comes from the text style in scope.
    Text("Grant", color = QwingColors.textOnAccent, fontWeight = FontWeight.Bold)
}
