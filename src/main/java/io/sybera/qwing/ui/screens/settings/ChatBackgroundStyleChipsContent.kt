/*
 * Draws one tappable chip per QwingChatBackgroundStyle value inside a flow row. It highlights the
 * style held in chatBackgroundStyleState and passes taps to the view model.
 */
package io.sybera.qwing.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.sybera.qwing.ui.components.QwingChatBackgroundStyle
import io.sybera.qwing.ui.theme.QwingColors

/**
 * The state is only read here. The highlight moves only after the view model updates that state in
 * response to setChatBackgroundStyle.
 */
internal class ChatBackgroundStyleChipsContent(
    private val viewModel: SettingsViewModel,
    private val chatBackgroundStyleState: State<QwingChatBackgroundStyle>,
) {
    @Composable
    fun FlowRowScope.Content() {
                        // Chips follow enum declaration order, so adding a style value adds a chip
                        // automatically.
                        QwingChatBackgroundStyle.entries.forEach { style ->
                            val selected = chatBackgroundStyleState.value == style
                            // Because entries are distinct, at most one chip matches the state.
                            // The selected chip gets accent colours, the others get secondary
                            // colours, and tapping the current one calls the view model again.
                            Text(style.displayName,
                                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                                color = if (selected) QwingColors.textOnAccent else QwingColors.textSecondary,
                                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                                    .background(if (selected) QwingColors.accent else QwingColors.bgElevated)
                                    .clickable { viewModel.setChatBackgroundStyle(style) }
                                    .padding(horizontal = 16.dp, vertical = 8.dp))
                        }
                    }
}
