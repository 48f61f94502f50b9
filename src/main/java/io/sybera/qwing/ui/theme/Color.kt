package io.sybera.qwing.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB, so the first byte is alpha: bgOverlay 0xCC is 204/255, about 80% opaque. This
 * scheme is also the fallback that LocalQwingColors supplies when no scheme is provided. Its tint
 * alphas 0x60, 0x20 and 0x50 equal 96/255 ≈ 0.376, 32/255 ≈ 0.125 and 80/255 ≈ 0.314, the
 * fractions withAccent applies, so an accented dark theme keeps these tint strengths.
 */
val QwingDarkColors = QwingColorScheme(
    bg = Color(0xFF000000),
    bgSecondary = Color(0xFF050507),
    bgSurface = Color(0xFF0E0E12),
    bgInput = Color(0xFF1A1A20),
    bgElevated = Color(0xFF14141A),
    bgOverlay = Color(0xCC000000),

    gradientStart = Color(0xFF2AABEE),
    gradientEnd = Color(0xFF1A85BC),

    accent = Color(0xFF2AABEE),
    accentDark = Color(0xFF1A85BC),
    accentMuted = Color(0x602AABEE),
    accentBg = Color(0x202AABEE),
    accentBorder = Color(0x502AABEE),

    textPrimary = Color(0xFFFFFFFF),
    textSecondary = Color(0xB3FFFFFF),
    textMuted = Color(0x99FFFFFF),
    textDark = Color(0x3DFFFFFF),
    textOnAccent = Color(0xFF001824),

    success = Color(0xFF30D158),
    warning = Color(0xFFFF9F0A),
    error = Color(0xFFFF453A),
    errorLight = Color(0xFFFF453A),
    callAccept = Color(0xFF30D158),
    callDecline = Color(0xFFFF453A),

    border = Color(0x1AFFFFFF),
    borderSubtle = Color(0x0DFFFFFF),
    separator = Color(0x14FFFFFF),

    onlineDot = Color(0xFF30D158),
    purple = Color(0xFFBF5AF2),
    amber = Color(0xFFFFD60A),
    isDark = true,
)

/**
 * Accent colors match the dark scheme, but accentBg (0x15) and accentBorder (0x40) are
 * fainter. withAccent replaces both with the dark scheme's alphas 0x20 and 0x50, and replaces
 * textOnAccent with white.
 */
val QwingLightColors = QwingColorScheme(
    bg = Color(0xFFFFFFFF),
    bgSecondary = Color(0xFFF6F6F8),
    bgSurface = Color(0xFFF2F2F7),
    bgInput = Color(0xFFF2F2F7),
    bgElevated = Color(0xFFFFFFFF),
    bgOverlay = Color(0x40000000),
    gradientStart = Color(0xFF2AABEE),
    gradientEnd = Color(0xFF1A85BC),
    accent = Color(0xFF2AABEE),
    accentDark = Color(0xFF1A85BC),
    accentMuted = Color(0x602AABEE),
    accentBg = Color(0x152AABEE),
    accentBorder = Color(0x402AABEE),
    textPrimary = Color(0xFF000000),
    textSecondary = Color(0x99000000),
    textMuted = Color(0x99000000),
    textDark = Color(0x40000000),
    textOnAccent = Color(0xFF001824),
    success = Color(0xFF34C759),
    warning = Color(0xFFFF9500),
    error = Color(0xFFFF3B30),
    errorLight = Color(0xFFFF3B30),
    callAccept = Color(0xFF34C759),
    callDecline = Color(0xFFFF3B30),
    border = Color(0x1A000000),
    borderSubtle = Color(0x0D000000),
    separator = Color(0x14000000),
    onlineDot = Color(0xFF34C759),
    purple = Color(0xFFAF52DE),
    amber = Color(0xFFFFCC00),
    isDark = false,
)

/** CompositionLocal holding the active Q-Wing color scheme. */
val LocalQwingColors: ProvidableCompositionLocal<QwingColorScheme> = staticCompositionLocalOf { QwingDarkColors }

/**
 * Returns a copy of the scheme with every accented color tracking [preset].
 *
 * Alpha-derived tints reuse [QwingAccent.bright] so they stay in the same hue family;
 * content drawn on the accent becomes white.
 */
fun QwingColorScheme.withAccent(preset: QwingAccent): QwingColorScheme =
    copy(
        accent = preset.bright,
        gradientStart = preset.bright,
        // "Accent-dark" role → the deep shade
        accentDark = preset.shade,
        gradientEnd = preset.shade,
        // Alpha tints, all in the preset's own hue
        accentMuted = preset.bright.copy(alpha = 0.3764706f),
        accentBg = preset.bright.copy(alpha = 0.1254902f),
        accentBorder = preset.bright.copy(alpha = 0.3137255f),
        textOnAccent = Color(0xFFFFFFFF),
    )
