/*
 * Shows a full-screen onboarding choice between two account recovery modes and reports the pick to
 * the caller. Two ModeCard calls draw the options, and each gets a lambda that passes a fixed
 * RecoveryMode to onChosen. Nothing here holds state or navigates, so what happens after a choice
 * is entirely up to the caller. A tap on a card fires haptic feedback first and then runs its
 * callback.
 */
package io.sybera.qwing.ui.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingTheme

/**
 * Every tap on either card calls onChosen, so the caller decides how to handle a repeated tap
 * while this screen is still showing.
 */
@Composable
fun ChooseRecoveryModeScreen(onChosen: (RecoveryMode) -> Unit) {
    // The Box paints the theme gradient across the whole screen, and the Column on top fills it
    // with its own insets.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(QwingTheme.gradients.background),
    ) {
        // The two padding calls add up to 24dp on each side, 64dp at the top and 32dp at the
        // bottom. spacedBy(16.dp) also puts a gap on each side of the Spacer, so the subtitle and
        // the first card are 16 + 8 + 16 = 40dp apart.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 24.dp)
                    .padding(top = 64.dp, bottom = 32.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Choose recovery model", color = QwingColors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(
                "If you lose this phone, can you get back into your account?",
                color = QwingColors.textSecondary,
                fontSize = 15.sp,
            )

            Spacer(Modifier.height(8.dp))

            // recommended = true gives this card the accent-colored border, icon circle and icon
            // tint, which sets it apart from the option below.
            ModeCard(
                icon = Icons.Outlined.VpnKey,
                title = "Recovery phrase",
                bullets = "24 words to write down. Restore your account on any device. Lose them and the account is gone.",
                recommended = true,
                onClick = { onChosen(RecoveryMode.Mnemonic) },
            )
            ModeCard(
                icon = Icons.Outlined.Block,
                title = "No recovery",
                bullets = "Strongest privacy. If you lose this phone before acting, the account is gone. You can opt in later via Settings.",
                recommended = false,
                onClick = { onChosen(RecoveryMode.None) },
            )
        }
    }
}

/**
 * recommended only changes colors: the border, the icon circle background and the icon tint. Both
 * cards have the same layout and size.
 */
@Composable
private fun ModeCard(
    icon: ImageVector,
    title: String,
    bullets: String,
    recommended: Boolean,
    onClick: () -> Unit,
) {
    // The haptic handle is read here because a CompositionLocal can only be read during
    // composition, not inside the non-composable click lambda.
    val haptic = LocalHapticFeedback.current
    // clip comes before background and clickable, so both the surface fill and the press ripple
    // stay inside the rounded corners. The border is given the same 16dp shape so its outline
    // matches the clip.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(QwingColors.bgSurface)
            .border(
                1.dp,
                if (recommended) QwingColors.accent.copy(alpha = 0.5f) else QwingColors.border,
                RoundedCornerShape(16.dp),
            )
            .clickable { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onClick() },
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier =
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(if (recommended) QwingColors.accent.copy(alpha = 0.15f) else QwingColors.bgElevated),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has a null content description, so screen readers rely on the title
                    // text next to it.
                    Icon(
                        icon,
                        contentDescription = null,
                        tint = if (recommended) QwingColors.accent else QwingColors.textSecondary,
                        modifier = Modifier.size(20.dp),
                    )
                }
                Spacer(Modifier.width(12.dp))
                Text(title, color = QwingColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(10.dp))
            Text(bullets, color = QwingColors.textSecondary, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
