/*
 * Draws a white close icon labelled "Close" for accessibility. Because it is private, only this
 * file can call it.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun CameraCaptureCloseIcon() {
	// The tint is fixed white rather than a theme color.
	Icon(Icons.Filled.Close, "Close", tint = Color.White)
}
