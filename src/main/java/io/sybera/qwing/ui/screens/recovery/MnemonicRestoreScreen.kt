/*
 * Collects recovery words in a two-column grid of text fields and passes them, in slot order, to
 * the submit callback when Restore is tapped. The words live in Compose snapshot state inside the
 * screen, while the busy flag and the error message come from the caller, so the caller decides
 * when to show a spinner or a failure. Restore is enabled only while every slot is non-blank,
 * every word is already lowercase and no work is running.
 */
package io.sybera.qwing.ui.screens.recovery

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.components.MnemonicWordField
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingTheme
import java.util.Locale

/**
 * Mnemonic entry screen. The user enters the 24 recovery words in order;
 * the Restore button hands the words to [onSubmit] as entered.
 */
@Composable
fun MnemonicRestoreScreen(
    onSubmit: (List<String>) -> Unit,
    onCancel: () -> Unit,
    isWorking: Boolean,
    error: String?,
) {
    // Exactly 24 empty slots are created once and kept across recompositions. Each grid field
    // writes back into its own index, so the list length never changes and index i always holds
    // word i+1.
    val words = remember { mutableStateListOf<String>().apply { repeat(24) { add("") } } }
    // The key is a fresh copy of the words, so any edit rebuilds the derived state. Each word is
    // compared with its Locale.ROOT lowercase form: "Apple" fails and "apple" passes. A slot
    // holding only spaces fails as blank, so all 24 slots must be filled before Restore enables.
    val canSubmit = remember(words.toList()) {
        derivedStateOf {
            // Every slot must be filled and already in lowercase.
            words.all { it.isNotBlank() } && words.all { it == it.lowercase(Locale.ROOT) }
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(QwingTheme.gradients.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .padding(top = 56.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Restore your account",
                color = QwingColors.textPrimary,
                fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("Enter your 24 recovery words. Order matters.",
                color = QwingColors.textSecondary, fontSize = 13.sp)
            // Hint copy.
            Text(
                text = "Lower- or upper-case both work \u2014 words are saved in lowercase automatically.",
                color = QwingColors.textMuted,
                fontSize = 12.sp,
            )

            // The error panel appears only while the caller passes a non-null message, and passing
            // null again removes it.
            if (error != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(QwingColors.bgSurface)
                        .border(1.dp, QwingColors.error.copy(alpha = 0.3f),
                            RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(Icons.Outlined.ErrorOutline, contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = QwingColors.error)
                    Spacer(Modifier.width(10.dp))
                    Text(error, color = QwingColors.errorLight, fontSize = 13.sp)
                }
            }

            // 2-column grid, 24 fields. Flex 1 so the list takes whatever
            // space remains.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The field reads words[i] instead of the item the lambda receives, so it stays
                // bound to its slot. Typing replaces that slot's string, which recomposes the
                // field and reruns the canSubmit check.
                itemsIndexed(words) { i, _ ->
                    MnemonicWordField(
                        value = words[i],
                        placeholder = "word ${i + 1}",
                        onChange = { words[i] = it },
                    )
                }
            }

            // A copy of the words is handed over, so later edits in the fields do not change the
            // list the callback received. The button needs both the filled-and-lowercase check and
            // isWorking being false, which blocks repeat submissions while a restore runs.
            Button(
                onClick = { onSubmit(words.toList()) },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = canSubmit.value && !isWorking,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = QwingColors.accent,
                    disabledContainerColor = QwingColors.accent.copy(alpha = 0.4f),
                ),
            ) {
                // While work runs, the label is swapped for a 20 dp spinner in the on-accent
                // color, and the button keeps its 54 dp height.
                if (isWorking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = QwingColors.textOnAccent,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Restore",
                        color = QwingColors.textOnAccent, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold)
                }
            }

            // Cancel does not check isWorking, so it stays tappable during a restore. Its label
            // content is supplied by backLabel.
            TextButton(onClick = onCancel, modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsMnemonicRestoreScreenKt.backLabel)
        }
    }
}
