/*
 * Supplies a 13sp monospace style whose size stops growing beyond 1.3x font scale, read from the
 * composition's density.
 */
package io.sybera.qwing.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

private val monoStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp)

object QwingTextStyles {
    val mono: TextStyle
        @Composable get() {
            val fontScale = LocalDensity.current.fontScale
            // At fontScale 2.0 the size becomes 13 / 2.0 * 1.3 = 8.45sp, which renders as 16.9sp,
            // the same as at a scale of 1.3.
            return if (fontScale <= 1.3f) {
                monoStyle
            } else {
                // Above 1.3x font scale, hold the rendered size at 13sp scaled by 1.3.
                monoStyle.copy(fontSize = (13f / fontScale * 1.3f).sp)
            }
        }
}
