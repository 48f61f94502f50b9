/*
 * Draws a bold Save label whose explicit accent color replaces any content color from an enclosing
 * button.
 */
package io.sybera.qwing.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import io.sybera.qwing.ui.theme.QwingColors

@Composable
internal fun RowScope.SaveTextButtonContent() {
    Text("Save", color = QwingColors.accent, fontWeight = FontWeight.Bold)
}
