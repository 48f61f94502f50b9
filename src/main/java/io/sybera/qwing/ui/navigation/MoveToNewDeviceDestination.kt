package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Move to New Device destination. Mirrors [EnrollMnemonicDestination]'s
 * lightweight wrapper — the screen receives a back callback only.
 */
internal class MoveToNewDeviceDestination(
  private val navController: NavHostController,
) {
  @Composable
  operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
    // The only exit pops one entry. Nothing is handed back to the previous entry.
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    io.sybera.qwing.ui.screens.migration.MoveToNewDeviceScreen(
      onBack = onBack,
    )
  }
}
