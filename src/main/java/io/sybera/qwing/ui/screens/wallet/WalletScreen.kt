package io.sybera.qwing.ui.screens.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import io.sybera.qwing.data.repository.Network
import io.sybera.qwing.data.repository.WalletTransaction
import io.sybera.qwing.ui.screens.migration.encodeQrBitmap
import io.sybera.qwing.ui.theme.QwingColors
import java.math.BigDecimal
import java.math.BigInteger

/**
 * The wallet tab (only reachable while the wallet feature is on). Without a wallet it offers to
 * create or import one; with one it shows balances, send and receive. [sendTo] opens the send
 * sheet with that address filled in.
 */
@Composable
fun WalletScreen(
    sendTo: String? = null,
    viewModel: WalletViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsState()
    val contacts by viewModel.contactsWithWallet.collectAsState()
    val ctx = LocalContext.current
    val networkDropdownExpanded = remember { mutableStateOf(false) }
    val showSendSheet = remember { mutableStateOf(false) }
    val showReceiveSheet = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val toAddress = remember { mutableStateOf("") }

    LaunchedEffect(sendTo) {
        if (sendTo != null) {
            toAddress.value = sendTo
            showSendSheet.value = true
        }
    }

    Column(Modifier.fillMaxSize().background(QwingColors.bg).statusBarsPadding()) {
        Text("Wallet", color = QwingColors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(16.dp))
        val selected = uiState.selectedNetwork
        if (!uiState.hasWallet || selected == null) {
            NoWalletContent(uiState, viewModel)
        } else {
            Box(Modifier.fillMaxWidth().weight(1f)) {
                WalletContentLambda(
                    uiState, viewModel::networkFor, selected, networkDropdownExpanded, viewModel.networks,
                    viewModel::switchNetwork, uiState.balances[selected.id] ?: "---", showSendSheet,
                    showReceiveSheet, ctx, viewModel::exportPrivateKey, showDeleteConfirm,
                ).invoke(this)
            }
        }
    }

    if (showSendSheet.value) SendDialog(viewModel, uiState, contacts, toAddress) { showSendSheet.value = false }
    if (showReceiveSheet.value) {
        val address = uiState.address.orEmpty()
        val qr = remember(address) { encodeQrBitmap(address.toByteArray(), 512) }
        InfoDialog("Receive", { showReceiveSheet.value = false }) {
            Image(qr.asImageBitmap(), "Wallet address QR code", Modifier.size(220.dp))
            Text(address, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
        }
    }
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = { Text("Delete wallet?") },
            text = { Text("Without your recovery phrase or private key the funds are lost.") },
            confirmButton = {
                TextButton(onClick = { showDeleteConfirm.value = false; viewModel.deleteWallet() }) {
                    Text("Delete", color = QwingColors.error)
                }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm.value = false }) { Text("Cancel") } },
        )
    }
    uiState.mnemonic?.let { InfoDialog("Your recovery phrase", viewModel::clearMnemonic) { Text(it) } }
    uiState.privateKey?.let { InfoDialog("Private key", viewModel::hidePrivateKey) { Text(it, fontFamily = FontFamily.Monospace) } }
    uiState.txHash?.let { InfoDialog("Transaction sent", viewModel::clearTxHash) { Text(it, fontFamily = FontFamily.Monospace) } }
}

@Composable
private fun NoWalletContent(uiState: WalletUiState, viewModel: WalletViewModel) {
    var secret by remember { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(onClick = viewModel::createWallet, enabled = !uiState.isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Create wallet")
        }
        OutlinedTextField(secret, { secret = it }, Modifier.fillMaxWidth(), label = { Text("Recovery phrase or private key") })
        OutlinedButton(onClick = { viewModel.importWallet(secret.trim()) }, enabled = secret.isNotBlank() && !uiState.isLoading,
            modifier = Modifier.fillMaxWidth()) { Text("Import wallet") }
        ErrorMessage(uiState)
    }
}

@Composable
private fun SendDialog(
    viewModel: WalletViewModel,
    uiState: WalletUiState,
    contacts: List<ContactWalletEntry>,
    toAddress: MutableState<String>,
    onDismiss: () -> Unit,
) {
    val selectedContactId = remember { mutableStateOf<String?>(null) }
    var amount by remember { mutableStateOf("") }
    LaunchedEffect(uiState.selectedNetwork?.id) { viewModel.refreshFeeEstimate() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Send") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                uiState.selectedNetwork?.let { selected ->
                    viewModel.networks.forEach { network ->
                        Box(Modifier.fillMaxWidth().clickable { viewModel.switchNetwork(network) }.padding(vertical = 4.dp)) {
                            NetworkRow(network, selected)
                        }
                    }
                }
                if (contacts.isNotEmpty()) {
                    val item = SendContactItem(contacts, selectedContactId, toAddress)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(contacts.size) { i -> with(item) { invoke(i) } }
                    }
                }
                OutlinedTextField(toAddress.value, { toAddress.value = it }, label = { Text("To address") })
                val to = toAddress.value.trim()
                if (to.isNotEmpty() && viewModel.hasChecksumMismatch(to)) {
                    Text("Address checksum does not match", color = QwingColors.warning)
                }
                if (to.isNotEmpty() && viewModel.isBurnAddress(to)) {
                    Text("This is a burn address: funds sent there are lost", color = QwingColors.error)
                }
                OutlinedTextField(amount, { amount = it }, label = { Text("Amount") })
                uiState.estimatedFee?.let { Text("Estimated fee: ${it.toPlainString()} ${uiState.selectedNetwork?.symbol.orEmpty()}") }
                ErrorMessage(uiState)
            }
        },
        confirmButton = {
            TextButton(
                onClick = { viewModel.sendTransaction(toAddress.value.trim(), amount.trim()); onDismiss() },
                enabled = !uiState.isSending && toAddress.value.isNotBlank() && amount.isNotBlank(),
            ) { Text("Send") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

@Composable
private fun InfoDialog(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(horizontalAlignment = Alignment.CenterHorizontally) { content() } },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
    )
}

/** One network's balance in the portfolio list; tapping it selects the network. */
@Composable
internal fun BalanceRow(network: Network, balance: String?, isSelected: Boolean, isLoading: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).clip(RoundedCornerShape(5.dp)).background(getNetworkColor(network.id)))
        Spacer(Modifier.width(12.dp))
        Text(network.name, color = if (isSelected) QwingColors.accent else QwingColors.textPrimary,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal, modifier = Modifier.weight(1f))
        Text(if (isLoading && balance == "---") "…" else "${balance ?: "---"} ${network.symbol}",
            color = QwingColors.textSecondary, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
    }
}

/** Past transfers, newest first, each with its network, direction, counterparty and amount. */
@Composable
internal fun ActivitySection(transactions: List<WalletTransaction>, networkFor: (String) -> Network?) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Text("ACTIVITY", color = QwingColors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        transactions.sortedByDescending { it.timestamp }.forEach { tx ->
            val network = networkFor(tx.networkId)
            val incoming = tx.direction == WalletTransaction.DIRECTION_INCOMING
            val amount = BigDecimal(BigInteger(tx.amountWei)).movePointLeft(network?.decimals ?: 18).stripTrailingZeros()
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(if (incoming) "Received" else "Sent", color = QwingColors.textPrimary)
                    Text("${network?.name ?: tx.networkId} · ${truncateAddress(tx.counterparty)}",
                        color = QwingColors.textMuted, fontSize = 12.sp)
                }
                Text("${if (incoming) "+" else "-"}${amount.toPlainString()} ${network?.symbol.orEmpty()}",
                    color = if (incoming) QwingColors.success else QwingColors.textPrimary, fontFamily = FontFamily.Monospace)
            }
        }
    }
}

@Composable
internal fun SettingsRow(icon: ImageVector, title: String, color: Color, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(20.dp))
        Text(title, color = color)
    }
}

/** The current error, if any, in the error colour. */
@Composable
internal fun ErrorMessage(uiState: WalletUiState) {
    uiState.error?.let { Text(it, color = QwingColors.error, modifier = Modifier.padding(horizontal = 16.dp)) }
}

/** A network's brand colour for its dot; unknown networks are grey. */
internal fun getNetworkColor(networkId: String): Color = when (networkId) {
    "ethereum", "sepolia" -> Color(0xFF627EEA)
    "polygon", "amoy" -> Color(0xFF8247E5)
    "bsc" -> Color(0xFFF3BA2F)
    "arbitrum" -> Color(0xFF28A0F0)
    "optimism" -> Color(0xFFFF0420)
    "avalanche" -> Color(0xFFE84142)
    "base" -> Color(0xFF0052FF)
    else -> Color(0xFF9E9E9E)
}

/** `0x1234…abcd`: the first six and last four characters of a long address. */
internal fun truncateAddress(addr: String): String =
    if (addr.length <= 12) addr else "${addr.take(6)}…${addr.takeLast(4)}"
