package io.sybera.qwing.ui.screens.recovery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingTheme

/** Shown after a successful restore; greets the restored account by [displayName] when it has one. */
@Composable
fun RestoreResultScreen(displayName: String?, onContinue: () -> Unit) {
    Box(modifier = Modifier.fillMaxSize().background(QwingTheme.gradients.background)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 96.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(Icons.Outlined.CheckCircle, contentDescription = null,
                tint = QwingColors.success, modifier = Modifier.size(72.dp))
            Spacer(Modifier.height(8.dp))
            Text("Account restored", color = QwingColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(
                if (displayName.isNullOrBlank()) "Welcome back." else "Welcome back, $displayName.",
                color = QwingColors.textSecondary, fontSize = 15.sp, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.weight(1f))
            Button(
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = QwingColors.accent),
                content = ComposableSingletonsRestoreResultScreenKt.continueLabel,
            )
        }
    }
}
