package io.sybera.qwing.ui.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingTheme

/**
 * Shows the recovery phrase, numbered in order, for the user to write down. [onDone] moves on to
 * the verification; the Back button shows only when [onBack] is given.
 */
@Composable
fun MnemonicDisplayScreen(
    words: List<String>,
    onDone: () -> Unit,
    onBack: (() -> Unit)? = null,
) {
    Box(modifier = Modifier.fillMaxSize().background(QwingTheme.gradients.background)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(top = 24.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Your recovery phrase", color = QwingColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(
                "Write these ${words.size} words down in order and keep them offline. " +
                    "Anyone who has them can take over your account; without them a lost phone means a lost account.",
                color = QwingColors.textSecondary,
                fontSize = 13.sp,
            )
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                itemsIndexed(words) { i, word ->
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .background(QwingColors.bgSurface)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    ) {
                        Text("${i + 1}.", color = QwingColors.textMuted, fontSize = 13.sp, modifier = Modifier.width(28.dp))
                        Text(word, color = QwingColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
            Button(
                onClick = onDone,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = QwingColors.accent),
            ) {
                Text("I've written them down", color = QwingColors.textOnAccent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            if (onBack != null) {
                TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                    Text("Back", color = QwingColors.textSecondary, fontSize = 14.sp)
                }
            }
        }
    }
}
