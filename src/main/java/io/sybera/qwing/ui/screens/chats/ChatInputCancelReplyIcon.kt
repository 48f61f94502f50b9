/*
 * Draws an 18dp close icon in the muted text color, labelled "Cancel reply" for accessibility.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.sybera.qwing.ui.theme.QwingColors

@Composable
internal fun ChatInputCancelReplyIcon() {
	// At 18dp this is the smallest icon among these files, and its muted tint is fainter than the
	// secondary tint of the 22dp attach and voice icons.
	Icon(
		Icons.Filled.Close,
		contentDescription = "Cancel reply",
		modifier = Modifier.size(18.dp),
		tint = QwingColors.textMuted,
	)
}
