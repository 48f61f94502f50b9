/*
 * Supplies the wallet destination's content, reading an optional recipient string from the
 * back-stack entry's saved state and passing it to WalletScreen.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import io.sybera.qwing.ui.screens.wallet.WalletScreen

object ComposableSingletonsQwingNavGraphKt {
    // Wallet destination; a "walletSendTo" value left in the saved state is consumed once.
    internal val walletDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val sendTo = backStackEntry.savedStateHandle.get<String>("walletSendTo")
        if (sendTo != null) {
            // After removal, a later recomposition of this entry reads null, so WalletScreen gets
            // null from then on unless the key is set again.
            backStackEntry.savedStateHandle.remove<String>("walletSendTo")
        }
        WalletScreen(sendTo = sendTo)
    }
}
