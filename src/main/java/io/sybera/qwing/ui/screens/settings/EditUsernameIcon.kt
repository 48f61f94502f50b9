/*
 * Renders a 14 dp accent-tinted edit icon that looks the same as EditBioIcon and differs only in
 * its spoken label.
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
internal fun EditUsernameIcon() {
    Icon(
        Icons.Default.Edit,
        contentDescription = "Edit username",
        modifier = Modifier.size(14.dp),
        tint = QwingColors.accent,
    )
}
