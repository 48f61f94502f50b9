/*
 * Light-mode counterpart of QwingGradients, which QwingTheme copies into a QwingGradientSet when
 * no accent is active and darkTheme is false; the avatar and own-bubble brushes match the dark
 * ones.
 */
package io.sybera.qwing.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object QwingGradientsLight {
    val avatar: Brush = Brush.linearGradient(
        colors = listOf(Color(0xFF2AABEE), Color(0xFF1A85BC)),
    )

    val bubbleMine: Brush = Brush.verticalGradient(
        colors = listOf(Color(0xFF2AABEE), Color(0xFF1A85BC)),
    )

    val bubbleTheirs: Brush = Brush.linearGradient(
        colors = listOf(Color(0xFFF2F2F7), Color(0xFFF6F6F8)),
    )

    /**
     * Fades from white to light grey and back to white.
     */
    val background: Brush = Brush.verticalGradient(
        colors = listOf(Color(0xFFFFFFFF), Color(0xFFF6F6F8), Color(0xFFFFFFFF)),
    )

    val call: Brush = Brush.verticalGradient(
        colors = listOf(Color(0xFFF2F2F7), Color(0xFFF6F6F8), Color(0xFFFFFFFF)),
    )
}
