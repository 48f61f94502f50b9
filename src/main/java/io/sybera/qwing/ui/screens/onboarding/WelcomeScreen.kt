/*
 * Renders the onboarding welcome screen: a gradient background, a logo that springs from half size
 * to full size, a tagline, and a block of three actions that slides in afterwards. Two local flags
 * drive the sequence. A one-shot effect sets them on a timer, the logo size follows an animated
 * float tied to the first flag, and the action block animates in when the second flag flips. Each
 * action only forwards to a callback supplied by the caller, so navigation is decided outside this
 * screen.
 */
package io.sybera.qwing.ui.screens.onboarding

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.R
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingTheme
import kotlinx.coroutines.delay

@Composable
fun WelcomeScreen(
    onContinue: () -> Unit,
    onMigrate: () -> Unit,
    onRestore: () -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    // Both flags start false, so the first frame shows a half-size logo and no actions. Because
    // they are held in remember, later recompositions reuse the same values.
    var logoVisible by remember { mutableStateOf(false) }
    var buttonsVisible by remember { mutableStateOf(false) }

    // A damping ratio of 0.5 is underdamped, so the scale overshoots past 1f before it settles,
    // which gives a bounce. While logoVisible is false the target stays at 0.5f.
    val logoScale by animateFloatAsState(
        targetValue = if (logoVisible) 1f else 0.5f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
        label = "logoScale",
    )

    // Keyed on Unit, this runs when the screen enters composition and is cancelled if the screen
    // leaves. The delays add up: the logo starts growing at about 100 ms and the actions appear at
    // about 500 ms.
    LaunchedEffect(Unit) {
        delay(100); logoVisible = true
        delay(400); buttonsVisible = true
    }

    Box(modifier = Modifier.fillMaxSize().background(QwingTheme.gradients.background)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp)
                .padding(top = 80.dp, bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            // The size is the 220 dp base times the animated scale, for example 110 dp at 0.5f and
            // 220 dp at 1f. During the overshoot it briefly goes above 220 dp, and the layout
            // below shifts to match.
            Image(
                painter = painterResource(R.drawable.whisperx_logo_full),
                contentDescription = "WhisperX",
                modifier = Modifier.size(220.dp * logoScale).clip(RoundedCornerShape(18.dp)),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "Post-quantum private messenger.",
                color = QwingColors.textSecondary,
                fontSize = 14.sp,
                letterSpacing = 0.5.sp,
            )
            // This weighted spacer takes all the leftover vertical height and pushes the action
            // block down to the bottom padding. It relies on the column having a bounded height,
            // which fillMaxSize provides.
            Spacer(Modifier.weight(1f))

            AnimatedVisibility(
                visible = buttonsVisible,
                enter = fadeIn(animationSpec = tween(300)) +
                    slideInVertically(animationSpec = tween(400)) { it / 3 },
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Button(
                        onClick = { haptics.performHapticFeedback(HapticFeedbackType.LongPress); onContinue() },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = QwingColors.accent),
                    ) { Text("Create New Account", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 16.sp) }

                    Spacer(Modifier.height(14.dp))

                    TextButton(onClick = onMigrate, modifier = Modifier.fillMaxWidth()) {
                        Text("Migrate from WhisperX", color = QwingColors.accent)
                    }
                    TextButton(onClick = onRestore, modifier = Modifier.fillMaxWidth()) {
                        Text("Restore from Backup", color = QwingColors.textSecondary)
                    }

                    Spacer(Modifier.height(16.dp))
                    Text(
                        "End-to-end encrypted",
                        color = QwingColors.textMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
