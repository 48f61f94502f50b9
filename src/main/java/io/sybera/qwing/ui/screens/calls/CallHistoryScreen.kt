/*
 * Shows the call history from the view model's `calls` state as a scrolling list, or an
 * empty-state placeholder when that list is empty. Tapping a row plays a haptic pulse, then passes
 * the entry's contact id and video flag to `onCallBack`. Each row builds its look from one
 * `CallLogUi` through private helpers: `directionIcon` picks the arrow, `subtitle` (using
 * `formatDuration`) builds the second line, and `relativeTime` formats the timestamp. Missed calls
 * tint the name, the arrow and the subtitle with the error color.
 */
package io.sybera.qwing.ui.screens.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Phone as OutlinedPhone
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import io.sybera.qwing.ui.components.Avatar
import io.sybera.qwing.ui.components.EmptyState
import io.sybera.qwing.ui.components.TabTopBar
import io.sybera.qwing.ui.screens.settings.parseHexColor
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingDimens
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

@Composable
fun CallHistoryScreen(
    onCallBack: (contactId: String, isVideo: Boolean) -> Unit,
    onFilterChange: (String) -> Unit = {},
    onBack: () -> Unit = {},
    model: CallHistoryViewModel = hiltViewModel()
) {
    // Collecting the flow as state makes the screen recompose on each new list, switching between
    // the empty placeholder and the list.
    val calls by model.calls.collectAsState()
    val haptics = LocalHapticFeedback.current

    Box(modifier = Modifier.fillMaxSize().background(QwingColors.bg)) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            TabTopBar(title = "Calls", onBack = onBack)
            HorizontalDivider(thickness = 0.5.dp, color = QwingColors.border)

            if (calls.isEmpty()) {
                EmptyState(
                    icon = Icons.Outlined.OutlinedPhone,
                    title = "No calls yet",
                    subtitle = "Voice and video calls you make or receive will appear here.",
                    modifier = Modifier.fillMaxSize().padding(top = 80.dp),
                )
            } else {
                // The 88dp of bottom padding lets the last row scroll clear of the bottom edge
                // instead of ending flush with it.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 88.dp),
                ) {
                    // Rows are keyed by entry id, so ids must be unique within the list. The click
                    // lambda is remembered against haptics, the callback and the entry, so it is
                    // rebuilt only when one of those changes.
                    items(calls, key = { it.id }) { ui ->
                        val onClick = remember(haptics, onCallBack, ui) {
                            {
                                // Feedback is fired before the callback, so it plays even if the
                                // callback navigates away.
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                onCallBack(ui.contactId, ui.isVideo)
                            }
                        }
                        CallRow(
                            call = ui,
                            onClick = onClick,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CallRow(call: CallLogUi, onClick: () -> Unit) {
    // The whole row, divider included, is the click target; the trailing call icon has no handler
    // of its own.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(QwingColors.bg)
            .clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null `avatarColor` is passed through as null without being parsed; only a present
            // string reaches `parseHexColor`.
            Avatar(
                name = call.displayName,
                size = QwingDimens.avatarLarge,
                avatarEmoji = call.avatarEmoji,
                avatarColor = call.avatarColor?.let { parseHexColor(it) },
                imageUrl = call.avatarUrl,
            )

            Spacer(Modifier.width(12.dp))

            // Weight 1 gives the text column all width left after the avatar and the 12dp spacer.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // The name takes the remaining width and ellipsizes, so a long name cannot
                    // push the timestamp out of the row.
                    Text(
                        call.displayName,
                        style = TextStyle(
                            color = if (call.missed) QwingColors.error else QwingColors.textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        relativeTime(call.startedAt),
                        style = TextStyle(color = QwingColors.textMuted, fontSize = 12.sp),
                    )
                }
                Spacer(Modifier.height(3.dp))
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Icon(
                        imageVector = directionIcon(call),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (call.missed) QwingColors.error else QwingColors.textSecondary,
                    )
                    Spacer(Modifier.width(6.dp))
                    // Weighted like the name, so the subtitle truncates before it can crowd out
                    // the trailing call icon.
                    Text(
                        subtitle(call),
                        style = TextStyle(
                            color = if (call.missed) QwingColors.error else QwingColors.textSecondary,
                            fontSize = 13.sp,
                        ),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(8.dp))
                    Icon(
                        imageVector = if (call.isVideo) Icons.Filled.Videocam else Icons.Filled.Phone,
                        contentDescription = if (call.isVideo) "Video call back" else "Call back",
                        modifier = Modifier.size(18.dp),
                        tint = QwingColors.accent,
                    )
                }
            }
        }
        // The divider is inset 76dp from the start rather than spanning the full row width.
        HorizontalDivider(
            modifier = Modifier.padding(start = 76.dp),
            thickness = 0.5.dp,
            color = QwingColors.separator,
        )
    }
}

/**
 * Order matters: an outgoing entry shows the outgoing arrow even if it is also flagged missed,
 * because `isOutgoing` is checked first.
 */
private fun directionIcon(call: CallLogUi): ImageVector = when {
    call.isOutgoing -> Icons.Filled.CallMade
    call.missed -> Icons.Filled.CallMissed
    else -> Icons.Filled.CallReceived
}

/**
 * A missed call returns early with no direction or duration. Otherwise the call type appears only
 * when the duration is zero. For example, outgoing with duration 75 gives "Outgoing · 1:15", while
 * outgoing audio with duration 0 gives "Outgoing audio".
 */
private fun subtitle(call: CallLogUi): String {
    if (call.missed) {
        return if (call.isVideo) "Missed video call" else "Missed"
    }
    val kind = if (call.isVideo) "video" else "audio"
    val dir = if (call.isOutgoing) "Outgoing" else "Incoming"
    return if (call.duration > 0) "$dir \u00b7 ${formatDuration(call.duration)}" else "$dir $kind"
}

/**
 * Negative input is clamped to zero, giving "0:00". For 3725 seconds: h = 1, m = 2, s = 5, so the
 * result is "1:02:05". For 75 seconds the hour is dropped, giving "1:15". Locale.US keeps ASCII
 * digits whatever the device locale.
 */
private fun formatDuration(seconds: Int): String {
    val total = seconds.coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) {
        "%d:%02d:%02d".format(Locale.US, h, m, s)
    } else {
        "%d:%02d".format(Locale.US, m, s)
    }
}

/**
 * A zero or negative timestamp yields an empty label. A future timestamp makes `diff` negative,
 * which falls into the "now" branch.
 */
private fun relativeTime(unixMs: Long): String {
    if (unixMs <= 0L) return ""
    val now = System.currentTimeMillis()
    val diff = now - unixMs
    return when {
        diff < TimeUnit.MINUTES.toMillis(1) -> "now"
        // Minutes and hours truncate: a diff of 150000 ms shows "2m", and 7199999 ms in the next
        // branch shows "1h".
        diff < TimeUnit.HOURS.toMillis(1) -> "${TimeUnit.MILLISECONDS.toMinutes(diff)}m"
        diff < TimeUnit.DAYS.toMillis(1) -> "${TimeUnit.MILLISECONDS.toHours(diff)}h"
        // From one to seven days the label is the weekday name in the default locale. Anything
        // older gets month/day with no year, so entries from different years can look alike.
        diff < TimeUnit.DAYS.toMillis(7) -> SimpleDateFormat("EEE", Locale.getDefault()).format(Date(unixMs))
        else -> SimpleDateFormat("MM/dd", Locale.getDefault()).format(Date(unixMs))
    }
}
