/*
 * Lays out a share icon, a 6 dp gap and a 13 sp semi-bold label for sharing the Q-ID, in the same
 * compact form as ScanQrButtonContent.
 */
package io.sybera.qwing.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ShareQidButtonContent() {
    // The icon is left silent for screen readers because the label that follows already says Share
    // Q-ID.
    Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Share Q-ID", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}
