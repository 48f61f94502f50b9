/*
 * Renders the privacy settings panel as a stateless Compose column. Every value shown arrives as a
 * parameter, and every user action is reported back through its paired callback, so the caller
 * owns the state and must recompose with new values before any highlight moves. The preset cards,
 * the WebRTC mode chips and the decoy frequency chips each compare a current string against a
 * fixed set of keys; a string that matches none of them leaves no option highlighted. PresetCard
 * and ChipButton share the same accent styling for the selected state, and SectionLabel heads each
 * group.
 */
package io.sybera.qwing.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.RemoveRedEye
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors

/**
 * The id is the only field compared against currentPreset and passed to onPresetSelected; label
 * and description are display text only.
 */
private data class PrivacyPresetInfo(val id: String, val label: String, val description: String)

/**
 * Cards are drawn in list order. The descriptions only describe each preset: nothing in this file
 * applies relay, receipt or decoy behaviour when a preset is picked.
 */
private val privacyPresets = listOf(
    PrivacyPresetInfo("standard", "Standard", "Fast & reliable. P2P when available, server fallback for offline."),
    PrivacyPresetInfo("strict", "Strict", "Relay-only calls (hides your IP from the peer). Receipts & online status off."),
    PrivacyPresetInfo("paranoid", "Paranoid", "Relay-only + decoy traffic. Maximum unlinkability."),
)

/**
 * Because blockedCount and onBlockedClick have defaults, callers may omit them; the Blocked
 * Contacts row then reads "None", and tapping it does nothing.
 */
@Composable
fun PrivacySection(
    currentPreset: String,
    onPresetSelected: (String) -> Unit,
    readReceipts: Boolean,
    onReadReceiptsToggle: (Boolean) -> Unit,
    onlineStatus: Boolean,
    onOnlineStatusToggle: (Boolean) -> Unit,
    blockedCount: Int = 0,
    onBlockedClick: () -> Unit = {},
    webrtcMode: String,
    onWebrtcModeChange: (String) -> Unit,
    serverFallback: Boolean,
    onServerFallbackToggle: (Boolean) -> Unit,
    decoyFrequency: String,
    onDecoyFrequencyChange: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Privacy Preset selector
        SectionLabel("Privacy Preset")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Matching is an exact string comparison, so "Strict" would not highlight the "strict"
            // card. Tapping a card only reports its id; the receipt, status, mode and decoy values
            // below keep whatever the caller passes in.
            privacyPresets.forEach { preset ->
                PresetCard(
                    info = preset,
                    selected = currentPreset == preset.id,
                    onClick = { onPresetSelected(preset.id) },
                )
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Messaging
        SectionLabel("Messaging")
        // The toggle rows hand their callbacks straight through, so the switch shows only what
        // readReceipts or onlineStatus says after the caller updates it.
        SettingsToggleRow(
            icon = Icons.Outlined.RemoveRedEye,
            title = "Read Receipts",
            subtitle = "Let contacts know when you read messages",
            checked = readReceipts,
            onCheckedChange = onReadReceiptsToggle,
        )
        Spacer(modifier = Modifier.height(4.dp))
        SettingsToggleRow(
            icon = Icons.Outlined.Wifi,
            title = "Online Status",
            subtitle = "Show when you are online to contacts",
            checked = onlineStatus,
            onCheckedChange = onOnlineStatusToggle,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Blocked Contacts row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = onBlockedClick)
                .padding(horizontal = 4.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the text next to it carries the meaning
            // for accessibility services.
            Icon(
                imageVector = Icons.Outlined.Block,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color(0xFFEF5350),
            )
            Spacer(modifier = Modifier.width(12.dp))
            // Weight 1f lets the text column take all leftover width, which pins the chevron to
            // the right edge whatever the text length.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Blocked Contacts",
                    color = QwingColors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // For example, a blockedCount of 3 shows "3 blocked", while 0 or any negative
                // count shows "None".
                Text(
                    text = if (blockedCount > 0) "$blockedCount blocked" else "None",
                    color = QwingColors.textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Icon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = QwingColors.textMuted,
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Connection
        SectionLabel("Connection")
        Text(
            text = "WebRTC Mode",
            modifier = Modifier.padding(bottom = 8.dp),
            color = QwingColors.textMuted,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair holds the key and the visible label. The key is what gets compared with
            // webrtcMode and sent to onWebrtcModeChange, so a webrtcMode of "direct" highlights
            // the chip labelled "P2P only".
            listOf("auto" to "Auto", "direct" to "P2P only", "relay" to "Relay only").forEach { (key, label) ->
                ChipButton(label = label, selected = webrtcMode == key, onClick = { onWebrtcModeChange(key) })
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        // This toggle is independent of the WebRTC chips; the UI does not stop "Relay only" being
        // combined with either fallback value.
        SettingsToggleRow(
            icon = Icons.Outlined.CloudOff,
            title = "Server Fallback",
            subtitle = "Use server relay when P2P is unavailable",
            checked = serverFallback,
            onCheckedChange = onServerFallbackToggle,
        )

        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Decoy Traffic",
            modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
            color = QwingColors.textMuted,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // All four chips sit in one Row with no wrapping or scrolling, so they must fit the
            // available width.
            listOf("off" to "Off", "low" to "Low", "medium" to "Medium", "high" to "High").forEach { (key, label) ->
                ChipButton(label = label, selected = decoyFrequency == key, onClick = { onDecoyFrequencyChange(key) })
            }
        }
    }
}

@Composable
private fun SectionLabel(label: String) {
    // The bottom padding spaces every group heading from the content beneath it.
    Text(
        text = label,
        modifier = Modifier.padding(bottom = 8.dp),
        color = QwingColors.textSecondary,
        style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp),
    )
}

@Composable
private fun ChipButton(label: String, selected: Boolean, onClick: () -> Unit) {
    // The modifiers apply in order. Clip comes first so the ripple is rounded, the border and
    // background follow the same 8dp shape, and padding comes last so it sits inside the tappable,
    // bordered area.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .border(
                1.dp,
                if (selected) QwingColors.accent else QwingColors.border,
                RoundedCornerShape(8.dp),
            )
            .background(if (selected) QwingColors.accentBg else QwingColors.bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selected) QwingColors.accent else QwingColors.textSecondary,
        style = MaterialTheme.typography.bodySmall.copy(
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        ),
    )
}

@Composable
private fun PresetCard(
    info: PrivacyPresetInfo,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The selected colours match those ChipButton uses, so a selected card and a selected chip
    // look alike; unselected cards use bgSurface rather than bg.
    val borderColor = if (selected) QwingColors.accent else QwingColors.border
    val bgColor = if (selected) QwingColors.accentBg else QwingColors.bgSurface

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .background(bgColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f keeps the texts filling the row while leaving just enough room for the check
        // icon when it appears.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = info.label,
                color = if (selected) QwingColors.accent else QwingColors.textPrimary,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                text = info.description,
                color = QwingColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The spacer and check mark are added only for the selected card, and "Selected" gives
        // accessibility services a label for that state.
        if (selected) {
            Spacer(modifier = Modifier.width(8.dp))
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "Selected",
                modifier = Modifier.size(20.dp),
                tint = QwingColors.accent,
            )
        }
    }
}
