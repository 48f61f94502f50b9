/*
 * Draws a semi-bold Clear Cache label and sets no color, so the text takes the content color of
 * whatever row or button holds it.
 */
package io.sybera.qwing.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.ClearCacheButtonContent() {
    Text("Clear Cache", fontWeight = FontWeight.SemiBold)
}
