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

/**
 * Lays out a share icon and a bold label, using a wider gap than the other share button.
 */
@Composable
internal fun RowScope.ShareViaAppButtonContent() {
    Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
    // Unlike the 13 sp buttons, this one takes its text size from the surrounding style and has an
    // 8 dp gap.
    Spacer(Modifier.width(8.dp))
    Text("Share via app", fontWeight = FontWeight.Bold)
}
