/*
 * Defines the dark-mode gradient brushes that QwingGradientSet uses as defaults and that
 * QwingTheme also reuses for the non-accent parts of an accent theme.
 */
package io.sybera.qwing.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object QwingGradients {
    val avatar: Brush = Brush.linearGradient(
        colors = listOf(Color(0xFF2AABEE), Color(0xFF1A85BC)),
    )

    val bubbleMine: Brush = Brush.verticalGradient(
        colors = listOf(Color(0xFF2AABEE), Color(0xFF1A85BC)),
    )

    val bubbleTheirs: Brush = Brush.linearGradient(
        colors = listOf(Color(0xFF14141A), Color(0xFF0E0E12)),
    )

    /**
     * Three stops fade from black to a slightly lighter tint at mid-height and back to black.
     */
    val background: Brush = Brush.verticalGradient(
        colors = listOf(Color(0xFF000000), Color(0xFF050507), Color(0xFF000000)),
    )

    val call: Brush = Brush.verticalGradient(
        colors = listOf(Color(0xFF0E0E12), Color(0xFF14141A), Color(0xFF000000)),
    )
}
