/*
 * Draws a white camera-switch icon labelled "Switch camera". Because it is private, only this file
 * can call it.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
private fun CameraCaptureSwitchIcon() {
	// The tint is fixed white rather than a theme color.
	Icon(Icons.Filled.Cameraswitch, "Switch camera", tint = Color.White)
}
