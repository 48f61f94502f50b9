/*
 * Provides row content holding only the label "Close", in the secondary text colour at 15sp
 * semibold.
 */
package io.sybera.qwing.ui.screens.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors

/**
 * Typed as a RowScope extension lambda so it fits any row-content slot.
 */
internal val CloseContent: @Composable RowScope.() -> Unit = {
    Text(
        "Close",
        color = QwingColors.textSecondary,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}
