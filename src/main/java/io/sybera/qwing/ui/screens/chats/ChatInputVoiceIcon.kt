/*
 * Draws a 22dp microphone icon in the secondary text color, labelled "Voice message" for
 * accessibility.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.sybera.qwing.ui.theme.QwingColors

@Composable
internal fun ChatInputVoiceIcon() {
	// The size and tint match the attach icon exactly, so changing only one of them makes the two
	// differ.
	Icon(
		Icons.Filled.Mic,
		contentDescription = "Voice message",
		modifier = Modifier.size(22.dp),
		tint = QwingColors.textSecondary,
	)
}
