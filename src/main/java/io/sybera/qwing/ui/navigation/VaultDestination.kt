/*
 * Shows the vault screen and routes its settings tap to the settings route; the back stack entry
 * passed in is not used.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.ui.screens.vault.VaultScreen

class VaultDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        VaultScreen(
            onSettingsClick = { navController.navigate(Route.Settings.route) }
        )
    }
}
