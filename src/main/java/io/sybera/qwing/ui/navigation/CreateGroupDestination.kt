package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Create Group route.
 *
 * - **Close:** pop back to wherever the user came from.
 * - **Created:** pop back, then, if the id is a valid contact id, navigate to the
 *   new group's chat thread so the user lands in their freshly created group.
 */
internal class CreateGroupDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The trailing Unit makes the lambda's type () -> Unit rather than () -> Boolean, because
        // popBackStack returns a Boolean.
        val onClose = remember(navController) { { navController.popBackStack(); Unit } }
        // Pops first, so the chat replaces Create Group on the stack, and back from the chat skips
        // the creation form.
        val onCreated = remember(navController) {
            { groupId: String ->
                navController.popBackStack()
                // An id that fails isValidContactId only closes the screen. No chat is opened.
                if (isValidContactId(groupId)) {
                    navController.navigate(Route.Chat.create(groupId))
                }
                Unit
            }
        }

        io.sybera.qwing.ui.screens.chats.CreateGroupScreen(
            onBack = onClose,
            onGroupCreated = onCreated,
        )
    }
}
