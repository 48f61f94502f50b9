/*
 * Draws a 20dp send arrow tinted with the on-accent text color, labelled "Send" for accessibility.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.sybera.qwing.ui.theme.QwingColors

@Composable
internal fun ChatInputSendIcon() {
	// The auto-mirrored arrow points the other way in right-to-left layouts. At 20dp it is 2dp
	// smaller than the attach and voice icons.
	Icon(
		Icons.AutoMirrored.Filled.Send,
		contentDescription = "Send",
		modifier = Modifier.size(20.dp),
		tint = QwingColors.textOnAccent,
	)
}
