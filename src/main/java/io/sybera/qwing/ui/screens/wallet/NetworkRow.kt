/*
 * Renders one network entry as a row: a small colored dot looked up from the network id, the
 * network name, and its symbol pushed to the far end. The row is highlighted when its id equals
 * the selected network's id.
 */
package io.sybera.qwing.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.sybera.qwing.data.repository.Network
import io.sybera.qwing.ui.theme.QwingColors

/**
 * 네트워크 목록 항목.
 */
@Composable
internal fun NetworkRow(network: Network, selected: Network) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(getNetworkColor(network.id)),
        )
        Spacer(Modifier.width(10.dp))
        // Selection is judged by id, not object equality, so a separate Network instance with the
        // same id still shows as selected; color and weight switch together.
        Text(
            network.name,
            style = MaterialTheme.typography.bodyMedium,
            color = if (network.id == selected.id) QwingColors.accent else QwingColors.textPrimary,
            fontWeight = if (network.id == selected.id) FontWeight.SemiBold else FontWeight.Normal,
        )
        // The weighted spacer takes all leftover width, which pushes the symbol to the right edge.
        Spacer(Modifier.weight(1f))
        Text(
            network.symbol,
            style = MaterialTheme.typography.labelSmall,
            color = QwingColors.textMuted,
        )
    }
}
