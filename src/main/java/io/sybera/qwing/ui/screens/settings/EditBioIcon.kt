/*
 * Renders a 14 dp edit icon in the accent color and gives it a spoken label, because nothing else
 * here names the action for screen readers.
 */
package io.sybera.qwing.ui.screens.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.sybera.qwing.ui.theme.QwingColors

@Composable
internal fun EditBioIcon() {
    // The size matches EditUsernameIcon, so the two edit controls look alike.
    Icon(
        Icons.Default.Edit,
        contentDescription = "Edit bio",
        modifier = Modifier.size(14.dp),
        tint = QwingColors.accent,
    )
}
