package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors

// Sealed view-once message: clickable until it has been viewed.
@Composable
private fun ViewOnceSealed(viewed: Boolean, textColor: Color, subColor: Color, onClick: () -> Unit) {
    // CompositionLocal values can only be read during composition, so this is captured here for
    // use inside the click lambda.
    val haptic = LocalHapticFeedback.current
    // The clickable modifier is attached only while unviewed, so a viewed bubble has no click
    // handler or ripple at all. The haptic pulse fires before onClick runs.
    Row(
        modifier = Modifier.then(if (!viewed) Modifier.clickable { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onClick() } else Modifier).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // With a null content description, accessibility services skip this icon. The labels below
        // carry the viewed state.
        Icon(
            if (viewed) Icons.Filled.Visibility else Icons.Filled.Whatshot, null,
            Modifier.size(22.dp),
            tint = if (viewed) subColor else QwingColors.accent
        )
        Column {
            Text(if (viewed) "Viewed" else "View once", style = TextStyle(color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
            Text(if (viewed) "No longer available" else "Tap to view", style = TextStyle(color = subColor, fontSize = 11.sp))
        }
    }
}
