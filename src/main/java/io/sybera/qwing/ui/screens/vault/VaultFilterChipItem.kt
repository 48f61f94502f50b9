/*
 * Renders one filter chip from the (key, label) pair at an index in items. The chip compares its
 * key with selected, animates its background, border, text colour and scale toward the selected or
 * unselected look, and on click passes its key to onSelect.
 */
package io.sybera.qwing.ui.screens.vault

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.sybera.qwing.ui.theme.QwingColors

internal class VaultFilterChipItem(
    private val items: List<Pair<String, String>>,
    private val selected: String,
    private val onSelect: (String) -> Unit
) {

    @Composable
    fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        // The first element of the pair is the key and the second is the label; an index outside
        // items throws.
        val (key, label) = items[i]
        // Selection is by key equality, so chips that share a key all show as selected together.
        val isSelected = selected == key
        val bgColor by animateColorAsState(
            if (isSelected) QwingColors.accent else QwingColors.bgSurface,
            label = "chip-bg",
        )
        val borderColor by animateColorAsState(
            if (isSelected) QwingColors.accent else QwingColors.border,
            label = "chip-border",
        )
        val textColor by animateColorAsState(
            if (isSelected) QwingColors.textOnAccent else QwingColors.textSecondary,
            label = "chip-text",
        )
        // A selected chip grows to 1.06 times its size on a stiff spring; the scale does not
        // change its layout size, so neighbouring chips do not shift.
        val scale by animateFloatAsState(
            if (isSelected) 1.06f else 1f,
            spring(stiffness = 1500f),
            label = "chip-scale",
        )
        // Keyed on onSelect and key, so the same handler instance survives recompositions until
        // either of them changes.
        val onClick = remember(onSelect, key) { VaultFilterChipSelectAction(onSelect, key) }

        // The 999.dp radius is clamped to half the chip's size, giving fully rounded ends; clip
        // comes before background so the fill follows that shape.
        Text(
            text = label,
            modifier = Modifier
                .scale(scale)
                .clip(RoundedCornerShape(999.dp))
                .background(bgColor)
                .border(1.dp, borderColor, RoundedCornerShape(999.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = textColor,
            style = MaterialTheme.typography.labelMedium.copy(
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            ),
        )
    }
}
