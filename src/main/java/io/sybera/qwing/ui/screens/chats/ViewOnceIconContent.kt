/*
 * Draws the view-once flame icon at 20 dp, with its accessibility label and tint (accent or muted
 * theme color) both chosen by whether view-once is armed.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.sybera.qwing.ui.theme.QwingColors

/**
 * The armed flag is a read-only val, so showing the other state takes a new instance.
 */
internal class ViewOnceIconContent(
    private val viewOnceArmed: Boolean
) {
    @Composable
    operator fun invoke() {
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.Whatshot,
            contentDescription = if (viewOnceArmed) "View once armed" else "View once off",
            modifier = Modifier.size(20.dp),
            tint = if (viewOnceArmed) QwingColors.accent else QwingColors.textMuted
        )
    }
}
