/*
 * Lays out an icon, a gap and a label for a QR scan button inside the caller's Row; the caller
 * sets the colors and the action.
 */
package io.sybera.qwing.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ScanQrButtonContent() {
    // The description is null because the label beside it already names the action, so screen
    // readers do not announce it twice.
    Icon(Icons.Default.QrCodeScanner, contentDescription = null, modifier = Modifier.size(18.dp))
    // A 6 dp gap next to an 18 dp icon keeps this row compact, in line with the 13 sp label.
    Spacer(Modifier.width(6.dp))
    Text("Scan QR", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}
