/*
 * Shows the recovery phrase screen as a navigation entry whose only exit, closing, pops the back
 * stack to the previous screen.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Recovery Phrase route. Closing pops back.
 */
internal class RecoveryPhraseDestination(
  private val navController: NavHostController,
) {
  @Composable
  operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
    // Remembered per controller, so recomposition passes the screen a stable lambda.
    val onClose = remember(navController) { { navController.popBackStack(); Unit } }

    io.sybera.qwing.ui.screens.settings.RecoveryPhraseScreen(
      onClose = onClose,
    )
  }
}
