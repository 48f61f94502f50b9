/*
 * Shows the add-contact screen with any public key and display name stored in this entry's saved
 * state, and routes back, scanner and chat actions through the nav controller.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.ui.screens.contacts.AddContactScreen

internal class AddContactContent(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Either value is null when nothing is stored under its key.
        val scannedKey = backStackEntry.savedStateHandle.get<String>("scannedPublicKey")
        val scannedName = backStackEntry.savedStateHandle.get<String>("scannedDisplayName")
        AddContactScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToScanner = { navController.navigate(Route.ScanQR.route) },
            scannedPublicKey = scannedKey,
            scannedDisplayName = scannedName,
            onNavigateToChat = { id ->
                navController.popBackStack()
                if (isValidContactId(id)) {
                    // The add screen is popped first, so Back from the chat skips it; an id
                    // failing the check leaves the user on the previous screen.
                    navController.navigate(Route.Chat.create(id))
                }
            }
        )
    }
}
