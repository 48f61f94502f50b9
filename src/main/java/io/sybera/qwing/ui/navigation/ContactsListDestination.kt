/*
 * Shows the contacts list screen and maps its two callbacks to navigation: opening the chat route
 * for a remote id, or opening the add-contact route.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.ui.screens.contacts.ContactsListScreen

class ContactsListDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The back stack entry is not read here; the screen gets only callbacks.
        ContactsListScreen(
            onOpenChat = { remoteId ->
                navController.navigate(Route.Chat.create(remoteId))
            },
            onAddContact = {
                navController.navigate(Route.AddContact.route)
            }
        )
    }
}
