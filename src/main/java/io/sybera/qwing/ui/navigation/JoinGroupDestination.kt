package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.os.bundleOf
import androidx.hilt.navigation.HiltViewModelFactory
import androidx.lifecycle.DEFAULT_ARGS_KEY
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.ui.screens.chats.JoinGroupViewModel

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

        // The invite fields that the link and QR handlers write to this entry's savedStateHandle
        // reach the view model's own SavedStateHandle as its default arguments.
        val invite = backStackEntry.savedStateHandle.let { h -> bundleOf(*h.keys().map { it to h.get<Any?>(it) }.toTypedArray()) }
        val viewModel: JoinGroupViewModel = viewModel(
            viewModelStoreOwner = backStackEntry,
            factory = HiltViewModelFactory(LocalContext.current, backStackEntry),
            extras = MutableCreationExtras(backStackEntry.defaultViewModelCreationExtras).apply { set(DEFAULT_ARGS_KEY, invite) },
        )
        io.sybera.qwing.ui.screens.chats.JoinGroupScreen(
            onCancel = onClose,
            onJoined = onJoined,
            viewModel = viewModel,
        )
    }
}
