/*
 * Draws the call's security badge and, when it applies, the security code words below it. Content
 * reads isP2P, e2eeActive and sasWords from the view model as Compose state, so it redraws
 * whenever one of those flows emits. The phase is fixed for each instance. The badge text and
 * colour depend on e2eeActive, and the connection path is added once the phase is ACTIVE. The code
 * block is shown only when E2EE is active, SAS words exist and the call is ACTIVE.
 */
package io.sybera.qwing.ui.screens.call

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.sybera.qwing.domain.model.CallPhase
import io.sybera.qwing.ui.theme.QwingColors

/**
 * currentPhase is set once at construction, so a phase change needs a new instance before this
 * content reflects it.
 */
internal class CallStatusContent(
    private val viewModel: CallViewModel,
    private val currentPhase: CallPhase,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val isP2P by viewModel.isP2P.collectAsState()
            val e2eeActive by viewModel.e2eeActive.collectAsState()
            val security = if (e2eeActive) "E2EE" else "DTLS only"
            // The warning colour marks calls that are protected only by DTLS, and the same colour
            // tints the lock icon, the label and the border.
            val accent = if (e2eeActive) QwingColors.accent else QwingColors.warning
            // Connection path is only known once the call is active
            val label = when {
                // For example, an ACTIVE call with isP2P false and e2eeActive true shows "Relay ·
                // E2EE". If isP2P is still null, the label falls back to just the security text.
                currentPhase == CallPhase.ACTIVE && isP2P == true -> "P2P \u00b7 $security"
                currentPhase == CallPhase.ACTIVE && isP2P == false -> "Relay \u00b7 $security"
                else -> security
            }
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(accent.copy(alpha = 0.08f))
                    .border(1.dp, accent.copy(alpha = 0.15f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Default.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = accent,
                )
                Spacer(Modifier.width(5.dp))
                Text(
                    label,
                    color = accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.sp,
                )
            }
            val sasWords by viewModel.sasWords.collectAsState()
            // This repeats the ACTIVE check, so a code that arrives before the call connects is
            // not shown.
            if (e2eeActive && sasWords != null && currentPhase == CallPhase.ACTIVE) {
                Spacer(Modifier.height(10.dp))
                Text(
                    "Security code",
                    color = QwingColors.textMuted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.sp,
                )
                Spacer(Modifier.height(4.dp))
                // Show the SAS words in two lines of up to three words each
                val words = sasWords!!.split(" ")
                // Words are joined with two spaces. Five words "a b c d e" give "a  b  c" and "d
                // e".
                val firstLine = words.take(3).joinToString("  ")
                val secondLine = words.drop(3).joinToString("  ")
                Text(
                    firstLine,
                    color = QwingColors.accent,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                )
                // With three words or fewer, the drop leaves nothing, so no second Text is
                // emitted.
                if (secondLine.isNotEmpty()) {
                    Text(
                        secondLine,
                        color = QwingColors.accent,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
