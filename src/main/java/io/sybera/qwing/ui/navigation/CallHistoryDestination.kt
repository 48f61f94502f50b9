/*
 * Renders the call history screen in an animated navigation host and turns each call-back request
 * into navigation to the call route, passing the remote id and whether the call is video.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.ui.screens.calls.CallHistoryScreen

class CallHistoryDestination(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A call-back tap does nothing when the id fails isValidContactId.
        CallHistoryScreen(
            onCallBack = { remoteId, isVideo ->
                if (isValidContactId(remoteId)) {
                    // Route.Call.create builds the target route from both callback arguments.
                    navController.navigate(Route.Call.create(remoteId, isVideo))
                }
            }
        )
    }
}
