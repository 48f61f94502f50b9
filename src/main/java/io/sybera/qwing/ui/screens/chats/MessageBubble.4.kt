package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors
import org.json.JSONObject

/**
 * Draws the call-event bubble for a message, reading its call type, duration
 * and video flag from the JSON content and formatting the duration for display.
 */
@Composable
private fun CallEventBubble(ui: MessageUi, modifier: Modifier = Modifier) {
    // Content that is not valid JSON gives null instead of throwing during composition, so the
    // bubble shows a plain "Call" with no duration.
    val json = try { JSONObject(ui.content) } catch (_: Exception) { null }
    // optString gives an empty string for a missing key, so that case falls to the generic "Call"
    // branch; "unknown" is used only when parsing failed, and it also maps to "Call".
    val type = json?.optString("type") ?: "unknown"
    val duration = json?.optLong("duration") ?: 0L
    val isVideo = json?.optBoolean("isVideo") ?: false

    val (icon, color, label) = when (type) {
        "missed" -> Triple(Icons.Filled.CallMissed, QwingColors.error, "Missed ${if (isVideo) "video " else ""}call")
        "received" -> Triple(Icons.Filled.CallReceived, QwingColors.accent, "${if (isVideo) "Video call" else "Voice call"}")
        "made" -> Triple(Icons.Filled.CallMade, QwingColors.accent, "${if (isVideo) "Video call" else "Voice call"}")
        "declined" -> Triple(Icons.Filled.CallMissed, QwingColors.error, "Declined call")
        else -> Triple(Icons.Filled.Phone, QwingColors.accent, "Call")
    }

    // A zero duration, including a missing or non-numeric "duration" that optLong reads as 0,
    // shows no duration text. Negative values are hidden too.
    val durationText = if (duration > 0) formatCallDuration(duration) else null

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(QwingColors.bgElevated)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(
                icon,
                contentDescription = label,
                modifier = Modifier.size(16.dp),
                tint = color,
            )
            // Video calls show the camera icon alongside the direction icon, not instead of it.
            if (isVideo) {
                Icon(
                    Icons.Filled.Videocam,
                    contentDescription = "Video",
                    modifier = Modifier.size(14.dp),
                    tint = color,
                )
            }
            Text(
                text = label,
                style = TextStyle(
                    color = if (type == "missed" || type == "declined")
                        QwingColors.error else QwingColors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            if (durationText != null) {
                Text(
                    text = durationText,
                    style = TextStyle(
                        color = QwingColors.textMuted,
                        fontSize = 12.sp,
                    ),
                )
            }
            Text(
                text = ui.timestamp,
                style = TextStyle(
                    color = QwingColors.textMuted,
                    fontSize = 11.sp,
                ),
            )
        }
    }
}

// Formats a duration in seconds as "Xm Ys", or "Ys" when under a minute.
private fun formatCallDuration(seconds: Long): String {
    val mins = seconds / 60
    val secs = seconds % 60
    // Seconds are not zero-padded and hours are not split out: 125 gives "2m 5s", 45 gives "45s",
    // 3700 gives "61m 40s".
    return if (mins > 0) "${mins}m ${secs}s" else "${secs}s"
}
