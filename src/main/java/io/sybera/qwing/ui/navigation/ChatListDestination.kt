/*
 * Builds the chat list screen and gives it the callbacks that lead to other destinations. Each
 * callback is remembered against the nav controller, so it keeps the same identity across
 * recompositions. Most callbacks push a fixed route. The chat and call callbacks build their
 * routes from a contact id, and the call callback first checks that id with isValidContactId.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.ui.screens.chats.ChatListScreen

/**
 * Destina\u00e7\u00e3o `Route.ChatList` extra\u00edda do bloco `NavHost` de `QwingNavGraph`.
 * Agrupa v\u00e1rios handlers que navegam para outras rotas.
 */
internal class ChatListDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Route.Chat.create URL-encodes the id, so ids with reserved characters still form a
        // single path segment.
        val openChat = remember(navController) { { contactId: String ->
            navController.navigate(Route.Chat.create(contactId))
        }}
        val openAddContact = remember(navController) { {
            // With launchSingleTop, a second Contacts entry is not pushed if Contacts is already
            // on top.
            navController.navigate(Route.Contacts.route) { launchSingleTop = true }
        }}
        val openCreateGroup = remember(navController) { {
            navController.navigate(Route.CreateGroup.route)
        }}
        val openScanQR = remember(navController) { {
            navController.navigate(Route.ScanQR.route)
        }}
        val openSettings = remember(navController) { { openPinSetup: Boolean ->
            navController.navigate(Route.Settings.route)
            // Tells the settings screen to open the PIN setup.
            if (openPinSetup) {
                // This runs after navigate so that the Settings entry already exists. If the order
                // were reversed, getBackStackEntry would throw because no Settings entry would be
                // on the back stack yet.
                navController.getBackStackEntry(Route.Settings.route)
                    .savedStateHandle["openPinSetup"] = true
            }
        }}
        // An id that fails validation is ignored. Route.Call.create inserts the id unencoded, so
        // this check keeps stray characters out of the route.
        val openCall = remember(navController) { { contactId: String, isVideo: Boolean ->
            if (isValidContactId(contactId)) navController.navigate(Route.Call.create(contactId, isVideo))
        }}
        val openArchived = remember(navController) { {
            navController.navigate(Route.ArchivedChats.route)
        }}
        ChatListScreen(
            onOpenChat = openChat,
            onOpenAddContact = openAddContact,
            onOpenCreateGroup = openCreateGroup,
            onOpenScanQR = openScanQR,
            onOpenSettings = openSettings,
            onStartCall = openCall,
            onOpenArchived = openArchived,
        )
    }
}
