package io.sybera.qwing.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Every step is a multiple of 4dp, from 4dp to 24dp.
 */
data class QwingSpacing(
    val xs: Dp = 4.dp,
    val sm: Dp = 8.dp,
    val md: Dp = 12.dp,
    val lg: Dp = 16.dp,
    val xl: Dp = 20.dp,
    val xxl: Dp = 24.dp,
)

/** The spacing scale QwingTheme provides; read it through QwingTheme.spacing. */
val LocalQwingSpacing = staticCompositionLocalOf { QwingSpacing() }
