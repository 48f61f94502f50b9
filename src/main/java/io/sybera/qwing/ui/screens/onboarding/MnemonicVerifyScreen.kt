/*
 * Quizzes the user on a 24-word recovery phrase before onboarding continues. Three distinct
 * positions are drawn once per composition, each paired with four shuffled word choices, and a
 * step counter walks through them in ascending position order. A correct tap advances the step. A
 * wrong tap sets a flag that shows an error banner and disables every choice until a delayed
 * effect clears it 1.5 seconds later. Once the step passes the last challenge, the screen draws
 * nothing and calls onVerified; Back hands control to onBack.
 */
package io.sybera.qwing.ui.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingTheme

import kotlin.random.Random

import kotlinx.coroutines.delay

@Composable
fun MnemonicVerifyScreen(
    words: List<String>,
    onVerified: () -> Unit,
    onBack: () -> Unit
) {
    // Any other length throws IllegalArgumentException, since the index range below is fixed at
    // 0..23.
    require(words.size == 24)
    // 3 random word positions, each with 4 options (1 correct + 3 distractors).
    val challenges = remember {
        // Shuffling and taking three yields three distinct indices, and sorting makes the quiz ask
        // them in phrase order: picks [3, 10, 17] are asked as words #4, #11 and #18.
        val picks = (0..23).shuffled(Random).take(3).sorted()
        picks.map { idx ->
            val correct = words[idx]
            // Distractors are drawn from the other 23 entries by index. If the phrase holds the
            // same word twice, an option can read the same as the correct one, and because the
            // click check compares text, either one counts as correct.
            val pool = words.filterIndexed { i, _ -> i != idx }.shuffled(Random).take(3)
            VerifyChallenge(
                position = idx + 1,
                correct = correct,
                options = (pool + correct).shuffled(Random)
            )
        }
    }

    // Indexes into challenges and only ever grows, by one per correct tap.
    var step by remember { mutableStateOf(0) }
    var wrongFlash by remember { mutableStateOf(false) }

    // Keyed on the flag, so the effect restarts whenever it flips. Only the true case waits, and
    // clearing the flag re-enables the buttons.
    LaunchedEffect(wrongFlash) {
        if (wrongFlash) {
            delay(1500)
            wrongFlash = false
        }
    }

    // Reached after the third correct tap, when step is 3 and the list holds 3 challenges.
    if (step >= challenges.size) {
        // All challenges passed; report success.
        LaunchedEffect(Unit) { onVerified() }
        return
    }

    // The index is in range because the branch above returns for any step >= size.
    val challenge = challenges[step]

    Box(
        modifier = Modifier.fillMaxSize().background(QwingTheme.gradients.background)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp)
                .padding(top = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("Verify phrase", color = QwingColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            // Shows a 1-based count, so step 0 reads "Step 1 of 3".
            Text(
                text = "Step ${step + 1} of ${challenges.size}",
                color = QwingColors.accent,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.5.sp
            )
            Spacer(Modifier.height(8.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(QwingColors.bgSurface)
                    .padding(horizontal = 20.dp, vertical = 18.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // position was stored as idx + 1, so it already matches the numbering the user
                // saw.
                Text(
                    text = "Tap word #${challenge.position}",
                    color = QwingColors.textPrimary,
                    fontSize = 16.sp
                )
            }

            Spacer(Modifier.height(8.dp))

            if (wrongFlash) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(QwingColors.bgSurface)
                        .border(1.dp, QwingColors.error.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.ErrorOutline, null, modifier = Modifier.size(18.dp), tint = QwingColors.error)
                    Spacer(Modifier.width(10.dp))
                    Text("Wrong word — try again.", color = QwingColors.errorLight, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // Draws one full-width button per option, four in all, in the order shuffled when the
            // challenge was built.
            challenge.options.forEach { option ->
                OutlinedButton(
                    onClick = {
                        if (option == challenge.correct) {
                            step += 1
                            // The buttons are disabled while the flag is set, so it is normally
                            // already false here.
                            wrongFlash = false
                        } else {
                            // Disables all options and shows the banner until the effect above
                            // resets the flag.
                            wrongFlash = true
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled = !wrongFlash,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = QwingColors.bgSurface,
                        contentColor = QwingColors.textPrimary
                    ),
                    border = ButtonDefaults.outlinedButtonBorder(enabled = !wrongFlash)
                        .copy(brush = SolidColor(QwingColors.border))
                ) {
                    Text(option, color = QwingColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }

            // The weight takes up the leftover height, pushing Back to the bottom of the column.
            Spacer(Modifier.weight(1f))

            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                Text("Back", color = QwingColors.textSecondary, fontSize = 14.sp)
            }
        }
    }
}
