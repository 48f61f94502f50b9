/*
 * Shows the archived chats screen for a back-stack entry and connects it to the same
 * ChatListViewModel instance that the chat list destination uses. The view model is looked up
 * through the chat list's back-stack entry, so that entry must already be on the back stack when
 * this destination composes. Otherwise getBackStackEntry throws. Its callbacks open a chat by
 * contact id or pop back.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.ui.screens.chats.ArchivedChatsScreen
import io.sybera.qwing.ui.screens.chats.ChatListViewModel

/**
 * Destina\u00e7\u00e3o `Route.ArchivedChats` extra\u00edda do bloco `NavHost` de `QwingNavGraph`.
 * Compartilha o ViewModel da `Route.ChatList` via back-stack entry.
 */
internal class ArchivedChatsDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Share the ViewModel with the chat list.
        val chatListEntry = remember(backStackEntry) {
            // Keyed on backStackEntry, so the lookup runs once per entry rather than on every
            // recomposition.
            navController.getBackStackEntry(Route.ChatList.route)
        }
        // Because the view model is scoped to the chat list entry, archive and unarchive changes
        // made here also show up in the chat list.
        val vm: ChatListViewModel = hiltViewModel(chatListEntry)
        val openChat = remember(navController) { { contactId: String ->
            navController.navigate(Route.Chat.create(contactId))
        }}
        // The declared () -> Unit type makes the lambda drop the Boolean returned by popBackStack.
        val back: () -> Unit = remember(navController) { { navController.popBackStack() } }
        ArchivedChatsScreen(
            viewModel = vm,
            onOpenChat = openChat,
            onBack = back,
        )
    }
}
