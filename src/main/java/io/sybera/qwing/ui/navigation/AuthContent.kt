/*
 * Shows either the unlock screen or the recovery flow in its place. Success in either one opens
 * the chat list with the earlier screens cleared from the back stack.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.ui.screens.auth.AuthScreen
import io.sybera.qwing.ui.screens.auth.RecoveryNav

internal class AuthContent(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Held with remember, so the choice survives recomposition but resets when this
        // destination leaves composition; Cancel in recovery sets it back to the unlock screen.
        var showRecovery by remember { mutableStateOf(false) }
        if (showRecovery) {
            RecoveryNav(
                onSuccess = {
                    navController.navigate(Route.ChatList.route) {
                        // popUpTo(0) inclusive pops every entry, whereas the unlock path pops only
                        // up to and including the auth route.
                        popUpTo(0) { inclusive = true }
                    }
                },
                onCancel = { showRecovery = false }
            )
        } else {
            AuthScreen(
                onUnlockSuccess = {
                    navController.navigate(Route.ChatList.route) {
                        popUpTo(Route.Auth.route) { inclusive = true }
                    }
                },
                onNavigateToRecover = { showRecovery = true }
            )
        }
    }
}
