package io.sybera.qwing.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import io.sybera.qwing.ui.components.QwingTopBar
import io.sybera.qwing.ui.screens.onboarding.MnemonicDisplayScreen
import io.sybera.qwing.ui.theme.QwingColors

/** Shows the stored 24 words again; both of its exits close it. */
@Composable
fun RecoveryPhraseScreen(onClose: () -> Unit) {
    val viewModel: RecoveryPhraseViewModel = hiltViewModel()
    if (viewModel.words.isNotEmpty()) {
        MnemonicDisplayScreen(words = viewModel.words, onDone = onClose, onBack = onClose)
    } else {
        Column(Modifier.fillMaxSize().background(QwingColors.bg).statusBarsPadding()) {
            QwingTopBar("Recovery phrase", onClose)
            Text("No recovery phrase is stored on this device.", Modifier.padding(20.dp), color = QwingColors.textSecondary)
        }
    }
}
