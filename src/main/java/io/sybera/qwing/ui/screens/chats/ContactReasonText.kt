/*
 * Shows a reason string as full-width text in the primary text colour; the RowScope receiver means
 * it can only be called inside a Row-style content lambda.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.sybera.qwing.ui.theme.QwingColors

@Composable
fun RowScope.ContactReasonText(reason: String) {
    Text(reason, modifier = Modifier.fillMaxWidth(), color = QwingColors.textPrimary)
}
