/*
 * Shows a contact's shared media, opening on the tab given in the route arguments, and pops away
 * when the contact id is missing or invalid.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.ui.screens.chats.SharedMediaScreen

internal class SharedMediaContent(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val contactId = backStackEntry.arguments?.getString("contactId") ?: ""
        // Leave the screen when the contact id argument is missing or invalid
        if (contactId.isBlank() || !isValidContactId(contactId)) {
            LaunchedEffect(Unit) { navController.popBackStack() }
            return
        }
        // getInt gives 0 for an absent key, and 0 is also used when there are no arguments.
        val tab = backStackEntry.arguments?.getInt("tab") ?: 0
        SharedMediaScreen(
            initialTab = tab,
            onBack = { navController.popBackStack() }
        )
    }
}
