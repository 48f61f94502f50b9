package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Join Group route.
 *
 * - **Close:** pop back.
 * - **Joined:** pop back; if there is nothing to pop, reset the stack to the
 *   chat list.
 */
internal class JoinGroupDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val onClose = remember(navController) { { navController.popBackStack(); Unit } }
        val onJoined = remember(navController) {
            { ->
                if (!navController.popBackStack()) {
                    navController.navigate(Route.ChatList.route) {
                        // popUpTo(0) inclusive clears every entry, leaving the chat list as the
                        // sole root.
                        popUpTo(0) { inclusive = true }
                        // launchSingleTop keeps a second chat list from stacking on top of an
                        // existing one.
                        launchSingleTop = true
                    }
                }
                Unit
            }
        }

        io.sybera.qwing.ui.screens.chats.JoinGroupScreen(
            onCancel = onClose,
            onJoined = onJoined,
        )
    }
}
