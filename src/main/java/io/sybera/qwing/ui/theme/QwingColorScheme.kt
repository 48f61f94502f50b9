package io.sybera.qwing.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * All Q-Wing theme colors.
 * Supports both light and dark themes.
 */
data class QwingColorScheme(
    // Backgrounds
    val bg: Color,
    val bgSecondary: Color,
    val bgSurface: Color,
    val bgInput: Color,
    val bgElevated: Color,
    val bgOverlay: Color,

    // Gradient
    val gradientStart: Color,
    val gradientEnd: Color,

    // Primary accent
    val accent: Color,
    val accentDark: Color,
    val accentMuted: Color,
    val accentBg: Color,
    val accentBorder: Color,

    // Text
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val textDark: Color,
    val textOnAccent: Color,     // text on accent background

    // Status
    val success: Color,
    val warning: Color,
    val error: Color,
    val errorLight: Color,
    val callAccept: Color,
    val callDecline: Color,

    // Borders
    val border: Color,
    val borderSubtle: Color,
    val separator: Color,

    // Others
    val onlineDot: Color,
    val purple: Color,
    val amber: Color,

    // Mode flag
    val isDark: Boolean,
)
