/*
 * Hosts the mnemonic enrollment flow as a navigation entry. Both its back and completion callbacks
 * just pop the back stack, so leaving or finishing the flow returns to the screen below.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Wraps the [io.sybera.qwing.ui.screens.settings.EnrollMnemonicNav] flow as
 * a nav-graph entry.
 *
 * Routes:
 *   - onBack  → popBackStack
 *   - onDone  → popBackStack
 */
internal class EnrollMnemonicDestination(
  private val navController: NavHostController,
) {
  @Composable
  operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
    // Keyed on navController so the same lambda instance survives recomposition until the
    // controller changes.
    val onBack = remember(navController) { { navController.popBackStack(); Unit } }
    val onDone = remember(navController) { { navController.popBackStack(); Unit } }

    io.sybera.qwing.ui.screens.settings.EnrollMnemonicNav(
      onBack = onBack,
      onComplete = onDone,
    )
  }
}
