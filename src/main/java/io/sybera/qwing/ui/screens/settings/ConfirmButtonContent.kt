/*
 * Fills a button row with one bold text showing the confirm label passed at construction.
 */
package io.sybera.qwing.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class ConfirmButtonContent(private val confirmLabel: String) {
    @Composable
    fun RowScope.Content() {
        Text(text = confirmLabel, fontWeight = FontWeight.Bold)
    }
}
