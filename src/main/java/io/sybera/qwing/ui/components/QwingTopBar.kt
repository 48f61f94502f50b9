package io.sybera.qwing.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors

/** Top bar of a pushed screen: back arrow and title. */
@Composable
fun QwingTopBar(title: String, onBack: () -> Unit) = TopBar(title, onBack, 18.sp, FontWeight.SemiBold)

/** Header of a bottom-bar tab: back arrow and the tab's large title. */
@Composable
fun TabTopBar(title: String, onBack: () -> Unit) = TopBar(title, onBack, 26.sp, FontWeight.Bold)

@Composable
private fun TopBar(title: String, onBack: () -> Unit, fontSize: TextUnit, fontWeight: FontWeight) {
    Row(
        modifier = Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = QwingColors.textPrimary)
        }
        Text(title, color = QwingColors.textPrimary, fontSize = fontSize, fontWeight = fontWeight,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
