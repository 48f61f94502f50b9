package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors

// Card shown in place of an image that cannot be loaded.

@Composable
private fun BrokenImageCard(alt: String?, mine: Boolean, textColor: Color, mutedColor: Color) {
    // Own messages get a translucent white background, others the elevated surface colour.
    val bg = if (mine) Color.White.copy(alpha = 0.10f) else QwingColors.bgElevated
    // Clip comes before background so the fill takes the rounded corners, and padding comes after
    // it so the inset is inside the coloured area.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This description is what accessibility services announce for the icon.
        Icon(
            Icons.Filled.BrokenImage,
            contentDescription = "Image unavailable",
            tint = QwingColors.accent,
            modifier = Modifier.size(28.dp),
        )
        Spacer(Modifier.width(8.dp))
        // Weight gives the text column only the width left after the icon and spacer, so a long
        // alt text is cut with an ellipsis instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            // A null alt falls back to the generic label.
            Text(
                alt ?: "Image",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    color = textColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            Text(
                "Image unavailable",
                style = TextStyle(
                    color = mutedColor,
                    fontSize = 11.sp,
                ),
            )
        }
    }
}
