/*
 * Shows one chip per QwingAccent entry and highlights the one whose id equals the current theme
 * string. A tap passes the chip's id to applyTheme. The caller supplies both the state and the
 * apply function, so the highlight moves only once themeState changes.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.sybera.qwing.ui.theme.QwingAccent

internal class ThemeAccentChipsContent(
    private val applyTheme: (String) -> Unit,
    private val themeState: State<String>,
) {
    @Composable
    fun FlowRowScope.Content() {
                        // Selection compares the whole theme string with each accent id, so a
                        // value matching no id leaves every chip unselected.
                        QwingAccent.entries.forEach { acc ->
                            val selected = themeState.value == acc.id
                            // Only the first character of the id is capitalised, so an id "blue"
                            // would show as "Blue". A selected chip uses a solid bright background
                            // with white text; the others use bright text on the same colour at
                            // 16% alpha.
                            Text(acc.id.replaceFirstChar { it.uppercase() },
                                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                                color = if (selected) Color.White else acc.bright,
                                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                                    .background(if (selected) acc.bright else acc.bright.copy(alpha = 0.16f))
                                    .clickable { applyTheme(acc.id) }
                                    .padding(horizontal = 16.dp, vertical = 8.dp))
                        }
                    }
}
