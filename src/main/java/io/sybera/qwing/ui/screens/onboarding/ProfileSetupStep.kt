/*
 * Renders an onboarding screen where the user enters an optional display name and picks an
 * optional emoji and accent colour, shown live in a round avatar preview. The three choices live
 * in remembered Compose state inside ProfileSetupStep. Nothing leaves the screen until the primary
 * button calls onContinue with the current name and the emoji and colour hex, each null if not
 * picked. The caller owns isWorking, which disables both buttons and swaps the button label for a
 * spinner while its work runs. SectionLabel only styles the headings above the two pickers.
 */
package io.sybera.qwing.ui.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingTheme

/**
 * Onboarding profile setup step. Captures display name + avatar
 * emoji + accent colour. Blank name = skip.
 */

private val EMOJI_CHOICES = listOf(
    "🦊", "🐱", "🐶", "🐼", "🦁", "🐯", "🐸", "🐵",
    "🐨", "🐰", "🦄", "🐲", "🐧", "🦉", "🐺", "🦅",
)

/**
 * Each entry is parsed with android.graphics.Color.parseColor, and the same string is what gets
 * stored in colorHex and passed on, so a swatch counts as selected by plain string equality.
 */
private val COLOR_CHOICES = listOf(
    "#5B8DEF", "#34C759", "#FF9500", "#FF3B30",
    "#AF52DE", "#FF2D55", "#FFCC00", "#5AC8FA",
)

/**
 * onContinue gets the name exactly as typed, untrimmed and possibly blank, so deciding what a
 * blank or padded name means is up to the caller.
 */
@Composable
fun ProfileSetupStep(
    isWorking: Boolean,
    onContinue: (name: String, emoji: String?, color: String?) -> Unit,
    onBack: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current

    // Plain remember keeps these values across recompositions but not across activity recreation,
    // so a rotation resets name, emoji and colour to empty.
    var name by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf<String?>(null) }
    var colorHex by remember { mutableStateOf<String?>(null) }

    // runCatching turns a parseColor failure into null, so an unparseable hex falls back the same
    // way as no selection at all: the accent colour at 18% alpha.
    val avatarBg = colorHex
        ?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
        ?: QwingColors.accent.copy(alpha = 0.18f)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(QwingTheme.gradients.background),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .padding(top = 56.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Set up your profile",
                color = QwingColors.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Just for your contacts. Encrypted on your device — the server never sees this.",
                color = QwingColors.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(32.dp))

            // Avatar preview
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(avatarBg)
                    .border(1.dp, QwingColors.accent.copy(alpha = 0.4f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The emoji takes precedence over the initial. With no emoji and name " ann", trim
                // gives "ann" and the preview shows "A". isNotBlank guarantees the trimmed text is
                // non-empty, so first() cannot throw here.
                when {
                    emoji != null -> Text(text = emoji!!, fontSize = 40.sp)
                    name.isNotBlank() -> Text(
                        text = name.trim().first().uppercase(),
                        color = QwingColors.textPrimary,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    else -> Text(
                        text = "?",
                        color = QwingColors.textSecondary,
                        fontSize = 36.sp,
                    )
                }
            }

            Spacer(Modifier.height(28.dp))

            // The counter and the limit both use String.length, which counts UTF-16 units, so an
            // emoji typed into the name uses two of the 30.
            OutlinedTextField(
                value = name,
                onValueChange = { if (it.length <= 30) name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Display name (optional)") },
                supportingText = {
                    Text(
                        text = "${name.length}/30",
                        color = QwingColors.textMuted,
                        fontSize = 11.sp,
                    )
                },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = QwingColors.textPrimary,
                    unfocusedTextColor = QwingColors.textPrimary,
                    cursorColor = QwingColors.accent,
                    focusedBorderColor = QwingColors.accent,
                    unfocusedBorderColor = QwingColors.border,
                ),
            )

            Spacer(Modifier.height(20.dp))

            SectionLabel("Avatar emoji")
            Spacer(Modifier.height(8.dp))
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // sel is recomputed from emoji on every composition of the row, so the highlight
                // and the preview always follow the same state.
                items(EMOJI_CHOICES) { e ->
                    val sel = emoji == e
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(
                                if (sel) QwingColors.accent.copy(alpha = 0.18f)
                                else QwingColors.bgSurface,
                            )
                            .border(
                                if (sel) 2.dp else 1.dp,
                                if (sel) QwingColors.accent else QwingColors.border,
                                CircleShape,
                            )
                            .clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                // Tapping the selected emoji clears it back to null, which returns
                                // the preview to the initial or "?". Tapping another emoji
                                // replaces the choice.
                                emoji = if (sel) null else e
                            },
                        contentAlignment = Alignment.Center,
                    ) { Text(text = e, fontSize = 22.sp) }
                }
            }

            Spacer(Modifier.height(16.dp))

            SectionLabel("Accent colour")
            Spacer(Modifier.height(8.dp))
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(COLOR_CHOICES) { c ->
                    val full = Color(android.graphics.Color.parseColor(c))
                    val sel = colorHex == c
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(full)
                            .border(
                                if (sel) 3.dp else 0.dp,
                                QwingColors.accent,
                                CircleShape,
                            )
                            .clickable {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                // Works as a toggle like the emoji row: a second tap on the
                                // selected swatch sets colorHex back to null, so avatarBg returns
                                // to the default tint.
                                colorHex = if (sel) null else c
                            },
                    )
                }
            }

            // The weighted spacer takes all leftover height in the full-height Column, which pins
            // the buttons to the bottom of the screen.
            Spacer(Modifier.weight(1f))

            // The callback sends the raw state values as they are at tap time. While isWorking is
            // true the button is disabled, so repeat taps cannot fire onContinue again.
            Button(
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onContinue(name, emoji, colorHex)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = !isWorking,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = QwingColors.accent,
                    disabledContainerColor = QwingColors.accent.copy(alpha = 0.4f),
                ),
            ) {
                // The spinner replaces the label for as long as the caller keeps isWorking true.
                // The button's width and 56.dp height stay fixed, so the layout does not shift.
                if (isWorking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = QwingColors.textOnAccent,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // Only the name decides the wording. A blank name reads as skipping even if an
                    // emoji or colour was picked, and those are still passed to onContinue.
                    Text(
                        text = if (name.isBlank()) "Skip — finish" else "Continue",
                        color = QwingColors.textOnAccent,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // Back is disabled under the same isWorking flag, so the user cannot leave the step
            // while the caller's work is in progress.
            TextButton(onClick = onBack, enabled = !isWorking) {
                Text(
                    text = "Back",
                    color = QwingColors.textSecondary,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/**
 * fillMaxWidth makes the label span the row, so its text starts at the left edge even though the
 * parent Column centres its children horizontally.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = QwingColors.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.5.sp,
    )
}
