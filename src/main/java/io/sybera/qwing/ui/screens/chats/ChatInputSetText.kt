/*
 * Shows the word "Set" in bold. No color is given, so it takes its color from the surrounding
 * content.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The RowScope receiver means it can only be called inside a Row's content.
 */
@Composable
internal fun RowScope.ChatInputSetText() {
	Text("Set", fontWeight = FontWeight.Bold)
}
