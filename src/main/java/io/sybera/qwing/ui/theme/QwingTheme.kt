package io.sybera.qwing.ui.theme

import androidx.compose.runtime.Composable

/**
 * These getters read composition locals, so they only work during composition.
 */
object QwingTheme {
    val spacing: QwingSpacing
        @Composable get() = LocalQwingSpacing.current

    val gradients: QwingGradientSet
        @Composable get() = LocalQwingGradients.current
}
