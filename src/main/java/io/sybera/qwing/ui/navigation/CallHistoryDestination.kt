package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.ui.screens.calls.CallHistoryScreen

class CallHistoryDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A call-back tap does nothing when the id fails isValidContactId, while opening a chat
        // with the same id is not checked.
        CallHistoryScreen(
            onCallBack = { remoteId, isVideo ->
                if (remoteId.isValidContactId()) {
                    navController.navigate(Route.Call.create(remoteId, isVideo))
                }
            },
            onMessage = { remoteId ->
                navController.navigate(Route.Chat.create(remoteId))
            },
            onSettingsClick = { navController.navigate(Route.Settings.route) }
        )
    }
}
