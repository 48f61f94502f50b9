/*
 * Draws a back-arrow icon in the primary text color, with "Back" read out by accessibility
 * services.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import io.sybera.qwing.ui.theme.QwingColors

@Composable
internal fun ArchivedChatsBackIcon() {
	// The auto-mirrored arrow points the other way in right-to-left layouts.
	Icon(
		Icons.AutoMirrored.Filled.ArrowBack,
		"Back",
		tint = QwingColors.textPrimary,
	)
}
