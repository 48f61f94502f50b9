/*
 * Shows the word "Cancel" in the secondary text color.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import io.sybera.qwing.ui.theme.QwingColors

/**
 * The RowScope receiver means it can only be called inside a Row's content.
 */
@Composable
internal fun RowScope.ChatInputCancelText() {
	Text("Cancel", color = QwingColors.textSecondary)
}
