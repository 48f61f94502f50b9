/*
 * Exposes the active theme palette as named colors, so callers never touch the composition local
 * directly. Every property is a composable getter that reads LocalQwingColors.current on each
 * access. The object therefore stores no colors of its own, and the palette supplied by the
 * nearest provider above the caller decides each value. Providing a different palette changes
 * every color read below that provider.
 */
package io.sybera.qwing.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Semantic color accessor.
 *
 * Usage: `QwingColors.bg`, `QwingColors.accent`, etc.
 * Must be called within a `@Composable` scope.
 */
object QwingColors {
    /**
     * Nothing is cached, so the palette is looked up again on every read. A color saved into a
     * remembered value or a field keeps the value from the palette at the time it was read, and
     * does not follow a later palette change.
     */
    val bg: Color            @Composable get() = LocalQwingColors.current.bg
    val bgSecondary: Color   @Composable get() = LocalQwingColors.current.bgSecondary
    val bgSurface: Color     @Composable get() = LocalQwingColors.current.bgSurface
    val bgInput: Color       @Composable get() = LocalQwingColors.current.bgInput
    val bgElevated: Color    @Composable get() = LocalQwingColors.current.bgElevated
    val bgOverlay: Color     @Composable get() = LocalQwingColors.current.bgOverlay
    val gradientStart: Color @Composable get() = LocalQwingColors.current.gradientStart
    val gradientEnd: Color   @Composable get() = LocalQwingColors.current.gradientEnd
    val accent: Color        @Composable get() = LocalQwingColors.current.accent
    val accentDark: Color    @Composable get() = LocalQwingColors.current.accentDark
    val accentMuted: Color   @Composable get() = LocalQwingColors.current.accentMuted
    val accentBg: Color      @Composable get() = LocalQwingColors.current.accentBg
    val accentBorder: Color  @Composable get() = LocalQwingColors.current.accentBorder
    val textPrimary: Color   @Composable get() = LocalQwingColors.current.textPrimary
    val textSecondary: Color @Composable get() = LocalQwingColors.current.textSecondary
    val textMuted: Color     @Composable get() = LocalQwingColors.current.textMuted
    val textDark: Color      @Composable get() = LocalQwingColors.current.textDark
    val textOnAccent: Color  @Composable get() = LocalQwingColors.current.textOnAccent
    val success: Color       @Composable get() = LocalQwingColors.current.success
    val warning: Color       @Composable get() = LocalQwingColors.current.warning
    val error: Color         @Composable get() = LocalQwingColors.current.error
    val errorLight: Color    @Composable get() = LocalQwingColors.current.errorLight
    val callAccept: Color    @Composable get() = LocalQwingColors.current.callAccept
    val callDecline: Color   @Composable get() = LocalQwingColors.current.callDecline
    val border: Color        @Composable get() = LocalQwingColors.current.border
    val borderSubtle: Color  @Composable get() = LocalQwingColors.current.borderSubtle
    val separator: Color     @Composable get() = LocalQwingColors.current.separator
    val onlineDot: Color     @Composable get() = LocalQwingColors.current.onlineDot
    val purple: Color        @Composable get() = LocalQwingColors.current.purple
    val amber: Color         @Composable get() = LocalQwingColors.current.amber

    /**
     * The dark flag comes from the same provided palette as the colors, so it matches them rather
     * than being read from the system setting.
     */
    val isDark: Boolean @Composable get() = LocalQwingColors.current.isDark
}
