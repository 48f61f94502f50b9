package io.sybera.qwing.ui.screens.contacts

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import io.sybera.qwing.ui.components.LoadingButton
import io.sybera.qwing.ui.components.QwingTopBar
import io.sybera.qwing.ui.screens.migration.encodeQrBitmap
import io.sybera.qwing.ui.theme.QwingColors

/**
 * Add a contact by username, Q-ID hash or public key (typed, pasted or scanned), and show our own
 * Q-ID as a `qwing:<hash>` QR code for the other side to scan.
 */
@Composable
fun AddContactScreen(
    onNavigateBack: () -> Unit,
    onNavigateToScanner: () -> Unit,
    scannedPublicKey: String?,
    scannedDisplayName: String?,
    onNavigateToChat: (String) -> Unit,
    viewModel: ContactsViewModel = hiltViewModel(),
) {
    val input = viewModel.publicKeyInput.collectAsState()
    val lookupResult = viewModel.lookupResult.collectAsState()
    val isLoading = viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val added by viewModel.addedSuccessfully.collectAsState()
    val clipboard = LocalClipboardManager.current

    LaunchedEffect(scannedPublicKey) {
        if (scannedPublicKey != null) viewModel.preloadFromScan(scannedPublicKey, scannedDisplayName)
    }
    LaunchedEffect(added) {
        val id = viewModel.lastAddedContactId.value
        if (added && id != null) {
            viewModel.resetAddedState()
            onNavigateToChat(id)
        }
    }

    Column(Modifier.fillMaxSize().background(QwingColors.bg)) {
        QwingTopBar("New Contact", onNavigateBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BasicTextField(
                value = input.value,
                onValueChange = viewModel::onSearchInput,
                singleLine = true,
                textStyle = TextStyle(color = QwingColors.textPrimary, fontSize = 16.sp),
                cursorBrush = SolidColor(QwingColors.accent),
                decorationBox = { inner -> SearchPlaceholderSlot(input).invoke(inner) },
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(QwingColors.bgSecondary).padding(14.dp),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { clipboard.getText()?.let { viewModel.pasteFromClipboard(it.text) } }) {
                    Text("Paste")
                }
                OutlinedButton(onClick = onNavigateToScanner) { Text("Scan QR") }
            }
            error?.let { Text(it, color = QwingColors.error, fontSize = 14.sp) }
            AnimatedVisibility(visible = lookupResult.value != null) {
                LookupResultContent(lookupResult, viewModel, isLoading).invoke(this)
            }
            // A raw public key has nothing to look up; it is added as typed.
            if (lookupResult.value == null && input.value.isNotBlank()) {
                LoadingButton("Add", isLoading.value, viewModel::addContact, Modifier.fillMaxWidth())
            }
            viewModel.ownPublicKeyHash?.let { hash ->
                val qr = remember(hash) { encodeQrBitmap("qwing:$hash".toByteArray(), 512) }
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Your Q-ID", color = QwingColors.textSecondary, fontSize = 14.sp)
                    Image(qr.asImageBitmap(), "Your Q-ID QR code", Modifier.size(220.dp))
                    Text(hash, color = QwingColors.textMuted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}
