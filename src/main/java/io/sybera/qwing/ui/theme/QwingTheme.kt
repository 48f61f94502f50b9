/*
 * Resolves the app theme from a persisted theme id and the system dark setting, then provides
 * colours, spacing and gradients through composition locals and wraps content in MaterialTheme.
 * The id lives in process-wide Compose state, loaded once from SecurePrefs on first composition
 * when still unset; setActiveThemeId replaces it and recomposes QwingTheme. An accent id forces
 * the dark palette tinted with that accent, plus accent gradients; otherwise the dark or light
 * base colours and gradients follow darkTheme.
 */
package io.sybera.qwing.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import dagger.hilt.android.EntryPointAccessors

/**
 * The accessors read the values the nearest QwingTheme provided, or the defaults when used outside
 * one.
 */
object QwingTheme {
    val spacing: QwingSpacing
        @Composable get() = LocalQwingSpacing.current

    val gradients: QwingGradientSet
        @Composable get() = LocalQwingGradients.current
}

val LocalQwingGradients = staticCompositionLocalOf { QwingGradientSet() }

/**
 * The active theme id ("system" or an accent id). Backed by Compose state so
 * changing it recomposes the theme. Loaded from SecurePrefs when not yet set.
 */
private var activeThemeIdState: String? by mutableStateOf(null)
val activeThemeId: String? get() = activeThemeIdState
/**
 * Writing the state recomposes every composable that read activeThemeId, including QwingTheme.
 */
fun setActiveThemeId(id: String) { activeThemeIdState = id }

/**
 * Only the avatar and own-bubble brushes take the accent, running from its bright to its shade
 * colour; the rest stay the dark defaults, which matches the dark palette an accent forces.
 */
private fun accentGradients(a: QwingAccent) = QwingGradientSet(
    avatar = Brush.linearGradient(listOf(a.bright, a.shade)),
    bubbleMine = Brush.verticalGradient(listOf(a.bright, a.shade)),
    bubbleTheirs = QwingGradients.bubbleTheirs,
    background = QwingGradients.background,
    call = QwingGradients.call,
)

@Composable
fun QwingTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    // Keyed on Unit, so it runs once when QwingTheme enters composition and skips loading if the
    // id is already set; until it finishes, the first frames render with activeThemeId still null.
    LaunchedEffect(Unit) {
        if (activeThemeId == null) {
            // Any failure reaching the Hilt entry point or reading the preference falls back to
            // "system".
            val saved = runCatching {
                EntryPointAccessors
                    .fromApplication(ctx.applicationContext, ThemeEntryPoint::class.java)
                    .securePrefs().theme
            }.getOrElse { "system" }
            setActiveThemeId(saved)
        }
    }

    val accent = QwingAccent.fromId(activeThemeId)
    // An accent always renders dark, ignoring the darkTheme parameter.
    val isDark = if (accent != null) true else darkTheme

    // Base palette (dark or light)
    val base = if (isDark) QwingDarkColors else QwingLightColors
    val themed = if (accent != null) base.withAccent(accent) else base

    val colorScheme = if (isDark) {
        darkColorScheme(
            primary = themed.accent,
            onPrimary = themed.textOnAccent,
            secondary = themed.accentDark,
            onSecondary = themed.textPrimary,
            tertiary = themed.accentMuted,
            background = themed.bg,
            onBackground = themed.textPrimary,
            surface = themed.bgSurface,
            onSurface = themed.textPrimary,
            surfaceVariant = themed.bgElevated,
            onSurfaceVariant = themed.textSecondary,
            error = themed.error,
            onError = themed.textPrimary,
            outline = themed.border,
            outlineVariant = themed.borderSubtle,
        )
    } else {
        lightColorScheme(
            primary = themed.accent,
            onPrimary = themed.textOnAccent,
            secondary = themed.accentDark,
            onSecondary = themed.textPrimary,
            tertiary = themed.accentMuted,
            background = themed.bg,
            onBackground = themed.textPrimary,
            surface = themed.bgSurface,
            onSurface = themed.textPrimary,
            surfaceVariant = themed.bgElevated,
            onSurfaceVariant = themed.textSecondary,
            error = themed.error,
            onError = themed.textPrimary,
            outline = themed.border,
            outlineVariant = themed.borderSubtle,
        )
    }

    val gradients = when {
        accent != null -> accentGradients(accent)
        // Reached only without an accent, where isDark equals darkTheme, so the gradients match
        // the colour palette.
        darkTheme -> QwingGradientSet()
        else -> QwingGradientSet(
            avatar = QwingGradientsLight.avatar,
            bubbleMine = QwingGradientsLight.bubbleMine,
            bubbleTheirs = QwingGradientsLight.bubbleTheirs,
            background = QwingGradientsLight.background,
            call = QwingGradientsLight.call,
        )
    }

    // These locals are static, so providing a new value invalidates the whole content tree
    // beneath.
    CompositionLocalProvider(
        LocalQwingColors provides themed,
        LocalQwingSpacing provides QwingSpacing(),
        LocalQwingGradients provides gradients,
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = qwingShapes,
            typography = qwingTypography,
            content = content,
        )
    }
}
