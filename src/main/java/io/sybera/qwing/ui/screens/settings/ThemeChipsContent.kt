/*
 * Renders exactly three theme chips (system, light, dark) in a flow row. It marks the one whose
 * key equals the current theme string and passes the tapped key to applyTheme.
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
import io.sybera.qwing.ui.theme.QwingColors

internal class ThemeChipsContent(
    private val applyTheme: (String) -> Unit,
    private val themeState: State<String>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Each pair maps a stored key to its label. The key, not the label, is compared and sent
        // on, so "dark" is applied while "Dark" is shown.
        listOf("system" to "System", "light" to "Light", "dark" to "Dark").forEach { (opt, label) ->
            val selected = themeState.value == opt
            // Any other theme string selects no chip. Tapping the chip that is already selected
            // still calls applyTheme.
            Text(label, style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                color = if (selected) QwingColors.textOnAccent else QwingColors.textSecondary,
                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .background(if (selected) QwingColors.accent else QwingColors.bgElevated)
                    .clickable { applyTheme(opt) }
                    .padding(horizontal = 16.dp, vertical = 8.dp))
        }
    }
}
