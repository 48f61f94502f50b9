/*
 * Draws the forward button's label from the shared selection set, so the text and colour follow
 * that set as it changes.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import io.sybera.qwing.ui.theme.QwingColors

internal class ForwardButtonLabel(
    private val selected: MutableState<Set<String>>,
) {

    @Composable
    operator fun RowScope.invoke() {
        // An empty selection shows a muted "Forward"; with three ids selected it reads "Forward to
        // 3" in the accent colour.
        Text(
            if (selected.value.isEmpty()) "Forward" else "Forward to ${selected.value.size}",
            color = if (selected.value.isEmpty()) QwingColors.textMuted else QwingColors.accent,
            fontWeight = FontWeight.SemiBold
        )
    }
}
