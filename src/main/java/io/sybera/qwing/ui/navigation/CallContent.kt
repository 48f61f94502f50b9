/*
 * Opens the call screen for the contact id in the route arguments, and leaves at once when that id
 * is absent or fails the check.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.ui.screens.call.CallScreen

internal class CallContent(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val contactId = backStackEntry.arguments?.getString("contactId") ?: ""
        // Leave the screen when the contact id argument is missing or invalid
        if (contactId.isBlank() || !isValidContactId(contactId)) {
            // LaunchedEffect runs the pop after composition rather than during it, and the early
            // return keeps CallScreen from composing for a bad id.
            LaunchedEffect(Unit) { PopBackStackAction(navController)() }
            return
        }
        CallScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToCall = { cId, video ->
                if (isValidContactId(cId)) {
                    // Popping the current call entry first replaces it, so the stack keeps one
                    // call screen rather than a chain.
                    navController.popBackStack()
                    navController.navigate(Route.Call.create(cId, video))
                }
            }
        )
    }
}
