/*
 * Renders a small copy icon in the secondary text color, with a spoken label for screen readers.
 */
package io.sybera.qwing.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.sybera.qwing.ui.theme.QwingColors

@Composable
internal fun CopyQidIcon() {
    // The icon has no click handling of its own, so whatever wraps it must supply the copy action.
    Icon(
        Icons.Default.ContentCopy,
        contentDescription = "Copy Q-ID",
        modifier = Modifier.size(16.dp),
        tint = QwingColors.textSecondary,
    )
}
