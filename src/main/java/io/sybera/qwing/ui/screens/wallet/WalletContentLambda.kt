/*
 * Renders the scrollable body of the wallet screen. It shows a balance card with a network picker,
 * the wallet address, a balance list for all networks, recent activity, settings actions and an
 * error banner, with a gradient fade over the bottom edge. The class takes the UI state, the
 * selected network and several MutableState flags when it is constructed. invoke reads them while
 * composing, and its click handlers only write those flags or call the callbacks, so whoever owns
 * the flags opens the sheets, the dropdown and the delete dialog. A network switch goes out
 * through onSwitchNetwork and never changes selectedNetwork here, so the new selection only
 * appears when the caller composes a new instance.
 */
package io.sybera.qwing.ui.screens.wallet

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.data.repository.Network
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.util.copySensitiveWithFeedback

/**
 * Holds everything the screen body needs as constructor values. The MutableState fields are shared
 * with the caller: writing true to showSendSheet, showReceiveSheet or showDeleteConfirm is the
 * only way this code asks for those views. currentBalance uses the literal "---" to mean no
 * balance is known yet, and the loading placeholder depends on that text. networkFor is not used
 * here; it is only passed on to ActivitySection.
 */
internal class WalletContentLambda(
    private val uiState: WalletUiState,
    private val networkFor: (String) -> Network?,
    private val selectedNetwork: Network,
    private val networkDropdownExpanded: MutableState<Boolean>,
    private val networks: List<Network>,
    private val onSwitchNetwork: (Network) -> Unit,
    private val currentBalance: String,
    private val showSendSheet: MutableState<Boolean>,
    private val showReceiveSheet: MutableState<Boolean>,
    private val ctx: Context,
    private val onExportKey: () -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>,
) {
    /**
     * Must be called with the BoxScope of the enclosing Box, because the fade overlay at the end
     * uses that scope to align itself to the bottom. The Column and the overlay are siblings in
     * that Box.
     */
    @Composable
    fun invoke(boxScope: BoxScope) {
        // fillMaxSize gives the scroll container a fixed viewport. Content taller than the screen
        // then scrolls inside it, and the overlay stays pinned to the viewport's bottom edge.
        val modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
        Column(modifier = modifier) {
            Spacer(Modifier.height(4.dp))

            // Balance card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(QwingColors.bgSurface)
                    .border(1.dp, QwingColors.border, RoundedCornerShape(20.dp))
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This Box holds both the network chip and the DropdownMenu, so the menu opens
                // anchored to the chip rather than to the whole card.
                Box {
                    // Tapping the chip only sets networkDropdownExpanded to true. The DropdownMenu
                    // below reads the same flag, so the flag alone decides whether the menu is
                    // open.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(getNetworkColor(selectedNetwork.id).copy(alpha = 0.1f))
                            .clickable { networkDropdownExpanded.value = true }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .clip(CircleShape)
                                .background(getNetworkColor(selectedNetwork.id)),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            selectedNetwork.name,
                            style = MaterialTheme.typography.labelMedium
                                .copy(fontWeight = FontWeight.SemiBold),
                            color = QwingColors.textPrimary,
                        )
                        Spacer(Modifier.width(4.dp))
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            contentDescription = "Select network",
                            modifier = Modifier.size(16.dp),
                            tint = QwingColors.textMuted,
                        )
                    }

                    // The menu's fixed 360dp height keeps it the same size however many networks
                    // are listed. Dismissing it by tapping outside writes false back to the shared
                    // flag.
                    DropdownMenu(
                        expanded = networkDropdownExpanded.value,
                        onDismissRequest = { networkDropdownExpanded.value = false },
                        modifier = Modifier
                            .background(QwingColors.bgSurface)
                            .height(360.dp),
                    ) {
                        // Builds one item per network, in list order. A network counts as selected
                        // when its id matches selectedNetwork.id, so two distinct Network objects
                        // with the same id both get the highlight.
                        networks.forEach { network ->
                            val isSelected = network.id == selectedNetwork.id
                            // Clicking an item reports the network to the caller and closes the
                            // menu in one handler. The selected item is marked twice: with a
                            // SemiBold name and with the accentBg background.
                            DropdownMenuItem(
                                text = {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Box(
                                            modifier = Modifier
                                                .size(8.dp)
                                                .clip(CircleShape)
                                                .background(getNetworkColor(network.id)),
                                        )
                                        Spacer(Modifier.width(10.dp))
                                        Text(
                                            network.name,
                                            color = QwingColors.textPrimary,
                                            fontWeight = if (isSelected) FontWeight.SemiBold
                                                else FontWeight.Normal,
                                        )
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            network.symbol,
                                            color = QwingColors.textMuted,
                                            style = MaterialTheme.typography.labelSmall,
                                        )
                                    }
                                },
                                onClick = {
                                    onSwitchNetwork(network)
                                    networkDropdownExpanded.value = false
                                },
                                modifier = Modifier.background(
                                    if (isSelected) QwingColors.accentBg
                                    else QwingColors.bgSurface
                                ),
                            )
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Balance display
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // Shows a grey placeholder block only while loading and no balance is known
                    // yet. When isLoading is true but currentBalance is already "1.25", the old
                    // number stays on screen during the refresh instead of flickering to the
                    // placeholder.
                    if (uiState.isLoading && currentBalance == "---") {
                        Box(
                            modifier = Modifier
                                .size(width = 120.dp, height = 40.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(QwingColors.textMuted.copy(alpha = 0.1f)),
                        )
                    } else {
                        // weight(1f, fill = false) lets a long balance shrink and end in an
                        // ellipsis, so the symbol after it stays visible. A short balance keeps
                        // its natural width instead of stretching.
                        Text(
                            text = currentBalance,
                            style = MaterialTheme.typography.displaySmall.copy(
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                            ),
                            color = QwingColors.textPrimary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(
                        selectedNetwork.symbol,
                        style = MaterialTheme.typography.titleMedium
                            .copy(fontWeight = FontWeight.Bold),
                        color = QwingColors.accent,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                }

                Spacer(Modifier.height(24.dp))

                // Send / Receive buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Send and Receive only set their sheet flags to true. Opening, and later
                    // closing, the sheets is left to the owner of those states.
                    Button(
                        onClick = { showSendSheet.value = true },
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = QwingColors.accent,
                            contentColor = QwingColors.textOnAccent,
                        ),
                        content = { Text("Send") },
                    )
                    // Receive reuses the default outlined border but swaps its brush for an
                    // accent-to-accentDark gradient, which gives it an outline style distinct from
                    // the filled Send button.
                    OutlinedButton(
                        onClick = { showReceiveSheet.value = true },
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = QwingColors.accent,
                        ),
                        border = ButtonDefaults.outlinedButtonBorder(enabled = true).copy(
                            brush = Brush.linearGradient(
                                colors = listOf(
                                    QwingColors.accent,
                                    QwingColors.accentDark,
                                ),
                            ),
                        ),
                        content = { Text("Receive") },
                    )
                }
            }

            // The address row after this spacer appears only when uiState.address is non-null.
            // With no address, the portfolio header follows directly.
            Spacer(Modifier.height(12.dp))

            // Address row
            uiState.address?.let { addr ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(QwingColors.bgElevated)
                        .clickable {
                            // Tapping anywhere in the row copies the full address, not the
                            // shortened text shown, through copySensitiveWithFeedback. The call
                            // passes a clip label and a confirmation message.
                            copySensitiveWithFeedback(
                                ctx, "Wallet address", addr, "Address copied"
                            )
                        }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(QwingColors.accent.copy(alpha = 0.1f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The "0x" badge is fixed text and is not read from the address itself.
                        Text(
                            "0x",
                            color = QwingColors.accent,
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                            ),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // Shows a shortened form of the address from truncateAddress. weight(1f) takes
                    // the remaining width and pushes the copy icon to the row's end.
                    Text(
                        truncateAddress(addr),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            fontFamily = FontFamily.Monospace,
                            letterSpacing = 0.5.sp,
                        ),
                        color = QwingColors.textSecondary,
                        modifier = Modifier.weight(1f),
                    )
                    Icon(
                        Icons.Default.ContentCopy,
                        contentDescription = "Copy address",
                        modifier = Modifier.size(18.dp),
                        tint = QwingColors.accent.copy(alpha = 0.6f),
                    )
                }
            }

            Spacer(Modifier.height(20.dp))

            // Portfolio section
            Text(
                text = "ALL NETWORKS",
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.5.sp,
                ),
                color = QwingColors.textMuted,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            Spacer(Modifier.height(8.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(QwingColors.bgElevated),
            ) {
                // Looks up each network's balance by id and falls back to "---" when the map has
                // no entry. A divider is drawn only between rows: with three networks, indexes 0
                // and 1 get one and index 2 does not.
                networks.forEachIndexed { index, network ->
                    val balance = uiState.balances[network.id] ?: "---"
                    val isActive = network.id == selectedNetwork.id
                    // Tapping a row switches networks through the same callback as the dropdown.
                    // It does not touch networkDropdownExpanded. Every row receives the global
                    // isLoading flag, not a per-network one.
                    BalanceRow(
                        network = network,
                        balance = balance,
                        isSelected = isActive,
                        isLoading = uiState.isLoading,
                        onClick = { onSwitchNetwork(network) },
                    )
                    if (index < networks.size - 1) {
                        // The 56dp start inset makes the divider begin after the row's leading
                        // content instead of spanning the full width. The settings divider uses
                        // the same inset.
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 56.dp),
                            color = QwingColors.separator,
                            thickness = 0.5.dp,
                        )
                    }
                }
            }

            // Activity section
            if (uiState.transactions.isNotEmpty()) {
                // Both the spacer and ActivitySection are skipped when there are no transactions,
                // so the settings header keeps its usual 24dp gap.
                Spacer(Modifier.height(24.dp))
                ActivitySection(transactions = uiState.transactions, networkFor = networkFor)
            }

            // Settings
            Spacer(Modifier.height(24.dp))
            Text(
                text = "WALLET SETTINGS",
                style = MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.5.sp,
                ),
                color = QwingColors.textMuted,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            Spacer(Modifier.height(8.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(QwingColors.bgElevated),
            ) {
                // Export calls onExportKey directly, while Delete below only raises
                // showDeleteConfirm. Deletion therefore always goes through a confirmation owned
                // elsewhere, and export does not.
                SettingsRow(
                    icon = Icons.Default.Key,
                    title = "Export Private Key",
                    color = QwingColors.warning,
                    onClick = onExportKey,
                )
                HorizontalDivider(
                    modifier = Modifier.padding(start = 56.dp),
                    color = QwingColors.separator,
                    thickness = 0.5.dp,
                )
                SettingsRow(
                    icon = Icons.Default.Delete,
                    title = "Delete Wallet",
                    color = QwingColors.error,
                ) { showDeleteConfirm.value = true }
            }

            Spacer(Modifier.height(32.dp))

            // The error banner fades in and out whenever uiState.error switches between null and
            // non-null. ErrorMessage receives the whole state rather than just the error value.
            AnimatedVisibility(
                visible = uiState.error != null,
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                ErrorMessage(uiState)
            }

            // The fade overlay after the Column is a sibling inside the caller's Box. It is placed
            // at the bottom through with(boxScope) and composed after the Column, so it draws over
            // the scrolled content and blends it into QwingColors.bg.
            Spacer(Modifier.height(24.dp))
        }

        // Scroll fade
        Box(
            modifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) }
                .fillMaxWidth()
                .height(32.dp)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(Color.Transparent, QwingColors.bg),
                    ),
                ),
        )
    }
}
