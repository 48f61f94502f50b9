/*
 * Draws the unlock button content from a shared busy flag, which verifyRecoveryPhrase sets back to
 * false once the phrase check returns.
 */
package io.sybera.qwing.ui.screens.lock

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Unlock button content: a spinner while the phrase is being checked, the "Unlock" label otherwise.
 */
@Composable
fun RecoveryUnlockLabel(busy: MutableState<Boolean>) {
    // Reading busy.value during composition makes this label recompose whenever the flag changes.
    if (busy.value) {
        // A 20 dp size and a 2 dp stroke keep the spinner small inside the button, and white
        // matches the label text.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text("Unlock", color = Color.White, fontWeight = FontWeight.SemiBold)
    }
}
