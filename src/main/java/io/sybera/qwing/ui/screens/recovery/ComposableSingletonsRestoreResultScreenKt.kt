/*
 * Supplies one shared composable that draws a bold "Continue" label in the text-on-accent color,
 * typed as RowScope content so it can fill a button's content slot.
 */
package io.sybera.qwing.ui.screens.recovery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors

/**
 * As an object, its lambda is created once and every reference shares that one instance.
 */
internal object ComposableSingletonsRestoreResultScreenKt {
    // Label of the "Continue" button on the restore result screen.
    val continueLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Continue",
            color = QwingColors.textOnAccent,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
