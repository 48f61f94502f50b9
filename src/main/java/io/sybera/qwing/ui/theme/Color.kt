package io.sybera.qwing.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB, so the first byte is alpha: scrim 0xCC is 204/255, about 80% opaque. This
 * scheme is also the fallback that LocalQwingColors supplies when no scheme is provided. Its tint
 * alphas 0x60, 0x20 and 0x50 equal 96/255 ≈ 0.376, 32/255 ≈ 0.125 and 80/255 ≈ 0.314, the
 * fractions withAccent applies, so an accented dark theme keeps these tint strengths.
 */
val QwingDarkColors = QwingColorScheme(
    bg = Color(0xFF000000),
    surface = Color(0xFF050507),
    surfaceAlt = Color(0xFF0E0E12),
    surfaceGlass = Color(0xFF1A1A20),
    surfaceRaised = Color(0xFF14141A),
    scrim = Color(0xCC000000),

    accent = Color(0xFF2AABEE),
    accentLight = Color(0xFF2AABEE),
    brightBlue = Color(0xFF2AABEE),
    accentDark = Color(0xFF1A85BC),
    pillBg = Color(0x602AABEE),
    navActiveBg = Color(0x202AABEE),
    selectionTint = Color(0x502AABEE),

    primaryText = Color(0xFFFFFFFF),
    secondaryText = Color(0xB3FFFFFF),
    tertiaryText = Color(0x99FFFFFF),
    disabledText = Color(0x3DFFFFFF),
    onAccent = Color(0xFF001824),

    success = Color(0xFF30D158),
    warning = Color(0xFFFF9F0A),
    error = Color(0xFFFF453A),
    errorSurface = Color(0x30FF453A),
    successOnDark = Color(0xFF30D158),
    errorOnDark = Color(0xFFFF453A),

    divider = Color(0x1AFFFFFF),
    dividerSubtle = Color(0x0DFFFFFF),
    dividerStrong = Color(0x14FFFFFF),

    positive = Color(0xFF30D158),
    link = Color(0xFF2AABEE),
    highlight = Color(0xFFFFD60A),
    isDark = true,
)

/**
 * Accent colors match the dark scheme, but navActiveBg (0x15) and selectionTint (0x40) are
 * fainter. withAccent replaces both with the dark scheme's alphas 0x20 and 0x50, and replaces
 * onAccent with white.
 */
val QwingLightColors = QwingColorScheme(
    bg = Color(0xFFFFFFFF),
    surface = Color(0xFFF6F6F8),
    surfaceAlt = Color(0xFFF2F2F7),
    surfaceGlass = Color(0xFFF2F2F7),
    surfaceRaised = Color(0xFFFFFFFF),
    scrim = Color(0x40000000),
    accent = Color(0xFF2AABEE),
    accentLight = Color(0xFF2AABEE),
    brightBlue = Color(0xFF2AABEE),
    accentDark = Color(0xFF1A85BC),
    pillBg = Color(0x602AABEE),
    navActiveBg = Color(0x152AABEE),
    selectionTint = Color(0x402AABEE),
    primaryText = Color(0xFF000000),
    secondaryText = Color(0x99000000),
    tertiaryText = Color(0x99000000),
    disabledText = Color(0x40000000),
    onAccent = Color(0xFF001824),
    success = Color(0xFF34C759),
    warning = Color(0xFFFF9500),
    error = Color(0xFFFF3B30),
    errorSurface = Color(0x30FF3B30),
    successOnDark = Color(0xFF34C759),
    errorOnDark = Color(0xFFFF3B30),
    divider = Color(0x1A000000),
    dividerSubtle = Color(0x0D000000),
    dividerStrong = Color(0x14000000),
    positive = Color(0xFF34C759),
    link = Color(0xFF2AABEE),
    highlight = Color(0xFFFFCC00),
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
        brightBlue = preset.bright,
        accentLight = preset.bright,
        // "Accent-dark" role → the deep shade
        accentDark = preset.shade,
        // Alpha tints, all in the preset's own hue
        pillBg = preset.bright.copy(alpha = 0.3764706f),
        navActiveBg = preset.bright.copy(alpha = 0.1254902f),
        selectionTint = preset.bright.copy(alpha = 0.3137255f),
        onAccent = Color(0xFFFFFFFF),
        link = preset.bright,
    )
