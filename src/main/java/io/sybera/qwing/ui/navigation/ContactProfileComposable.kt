/*
 * Shows a contact's profile for the contactId in the back-stack arguments, and maps the profile's
 * actions to routes on the shared NavHostController. An invalid id pops the entry the same way the
 * chat destination does. Call and shared-media targets are checked with isValidContactId before
 * navigating. Opening a chat pops the profile first, so the new chat entry takes its place on the
 * stack. Opening the wallet switches tabs and then hands over the address.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.ui.screens.chats.ContactProfileScreen

/**
 * 联系人资料页目的地
 */
internal class ContactProfileComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.animation.AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val contactId = backStackEntry.arguments?.getString("contactId")
        if (contactId.isNullOrBlank() || !isValidContactId(contactId)) {
            LaunchedEffect(Unit) { navController.popBackStack() }
            return
        }

        ContactProfileScreen(
            onNavigateBack = {
                navController.popBackStack()
            },
            onNavigateToCall = { targetUserId, isVideo ->
                if (isValidContactId(targetUserId)) {
                    navController.navigate(Route.Call.create(targetUserId, isVideo))
                }
            },
            onNavigateToChat = { targetUserId, openSearch ->
                navController.popBackStack()
                navController.navigate(Route.Chat.create(targetUserId, openSearch))
            },
            onNavigateToWallet = { walletAddress ->
                // 先导航到 Wallet Tab
                navController.navigate(Route.Wallet.route) {
                    // This is a tab-style switch: every entry above ChatList is popped and its
                    // state saved, and launchSingleTop keeps Wallet from being stacked twice.
                    popUpTo(Route.ChatList.route) { saveState = true }
                    launchSingleTop = true
                    // restoreState brings back Wallet state saved on an earlier switch. The
                    // walletSendTo write must come after navigate, because getBackStackEntry
                    // throws when no Wallet entry is on the stack.
                    restoreState = true
                }
                // 再通过 savedStateHandle 传 address
                navController.getBackStackEntry(Route.Wallet.route)
                    .savedStateHandle["walletSendTo"] = walletAddress
            },
            onNavigateToSharedMedia = { targetUserId, tabIndex ->
                if (isValidContactId(targetUserId)) {
                    navController.navigate(Route.SharedMedia.create(targetUserId, tabIndex))
                }
            }
        )
    }
}
