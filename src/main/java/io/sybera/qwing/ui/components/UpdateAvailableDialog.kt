package io.sybera.qwing.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.util.UpdateInfo

/** Offers a newer build: [onUpdate] opens its download, [onDismiss] puts it off. */
@Composable
fun UpdateAvailableDialog(update: UpdateInfo, onUpdate: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = QwingColors.bgSurface,
        titleContentColor = QwingColors.textPrimary,
        textContentColor = QwingColors.textSecondary,
        title = { Text("Update available") },
        text = { Text(listOfNotNull("Version ${update.versionName} is available.", update.notes).joinToString("\n\n")) },
        confirmButton = { TextButton(onClick = onUpdate) { Text("Update", color = QwingColors.accent) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Later", color = QwingColors.textSecondary) } },
    )
}
