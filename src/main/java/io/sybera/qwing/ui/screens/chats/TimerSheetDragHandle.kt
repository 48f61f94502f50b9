/*
 * Draws a 36x4dp round-ended bar in the muted text color inside 10dp of vertical padding, 24dp
 * tall in all.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import io.sybera.qwing.ui.theme.QwingColors

@Composable
internal fun TimerSheetDragHandle() {
	// AttachSheetDragHandle repeats this exact modifier chain, so a change here must also be made
	// there to keep the two bars alike. The padding comes before clip and background, so the gaps
	// stay unpainted.
	Spacer(
		modifier = Modifier
			.padding(vertical = 10.dp)
			.width(36.dp)
			.height(4.dp)
			.clip(RoundedCornerShape(2.dp))
			.background(QwingColors.textMuted),
	)
}
