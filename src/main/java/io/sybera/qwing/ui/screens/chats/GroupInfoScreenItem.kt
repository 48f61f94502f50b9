/*
 * Renders a single list row that asks the GroupInfoViewModel for a group invite link, followed by
 * a thin divider. The row and its badge both read the shared isGeneratingLink state, so whoever
 * owns that state switches the icon to a spinner and turns off clicks with one change.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingDimens

/** "Invite via link" row; shows a spinner and disables clicks while a link is being generated. */
class GroupInfoScreenItem(
    private val viewModel: GroupInfoViewModel,
    private val isGeneratingLink: State<Boolean>,
) {
    /**
     * Declared as an operator so an instance can be called like a composable function, for example
     * item(this) inside a lazy item block.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Because clickable comes before padding, the padded area is also part of the touch
        // target. Clicks are enabled only while isGeneratingLink is false.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !isGeneratingLink.value) { viewModel.generateInviteLink() }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The shape is clipped before the background is drawn, so the accent fill is a circle
            // rather than a square.
            Box(
                modifier = Modifier
                    .size(QwingDimens.avatarMedium)
                    .clip(CircleShape)
                    .background(QwingColors.accentBg),
                contentAlignment = Alignment.Center,
            ) {
                // Reading .value here and in clickable means a change to the state recomposes the
                // badge and the click gating together.
                if (isGeneratingLink.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = QwingColors.accent,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // A null description keeps this icon silent for accessibility, and the "Invite
                    // via link" text names the action.
                    Icon(
                        imageVector = Icons.Filled.Link,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = QwingColors.accent,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Text(
                text = "Invite via link",
                style = TextStyle(color = QwingColors.accent, fontSize = 16.sp, fontWeight = FontWeight.Medium),
            )
        }

        // The divider sits outside the Row, so it is not part of the clickable area.
        HorizontalDivider(thickness = 0.5.dp, color = QwingColors.border)
    }
}
