/*
 * Renders a bold label in the on-accent text colour at 15 sp, saying the old phone has scanned it
 * and the user can continue.
 */
package io.sybera.qwing.ui.screens.migration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors

@Composable
private fun RowScope.ScanMigrationContinueLabel() {
    Text(
        text       = "My old phone scanned it — continue",
        color      = QwingColors.textOnAccent,
        fontSize   = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}
