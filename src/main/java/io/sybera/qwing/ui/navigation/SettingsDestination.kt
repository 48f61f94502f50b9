/*
 * Shows the settings screen, reads a one-shot PIN-setup flag from the back stack entry's saved
 * state, and wires the screen's callbacks to navigation. Logout disconnects the signaling socket
 * and stops the signaling service before navigating to auth.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.p2p.SignalingService
import io.sybera.qwing.ui.screens.settings.SettingsScreen

class SettingsDestination(
    private val signalingSocket: SignalingSocket,
    private val navController: NavHostController
) {

    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing key, or any stored value other than Boolean true, counts as false.
        val openPinSetup = backStackEntry.savedStateHandle.get<Any?>("openPinSetup") == true

        // The flag is consumed once so the PIN setup is not reopened later
        if (openPinSetup) {
            backStackEntry.savedStateHandle.remove<Any?>("openPinSetup")
        }

        SettingsScreen(
            onLogout = {
                signalingSocket.disconnect()
                SignalingService.stop(navController.context)
                navController.navigate(Route.Auth.route) {
                    // popUpTo(0) inclusive clears the entire back stack, so back cannot return to
                    // earlier screens after logout.
                    popUpTo(0) { inclusive = true }
                }
            },
            onAddContact = { navController.navigate(Route.ScanQR.route) },
            onBack = {
                if (navController.popBackStack().not()) {
                    navController.navigate(Route.ChatList.route) {
                        popUpTo(Route.ChatList.route) { inclusive = true }
                        launchSingleTop = true
                    }
                }
            },
            openPinSetup = openPinSetup,
            onMoveToDevice = {
                navController.navigate(Route.MoveToDevice.route)
            },
            onViewRecoveryPhrase = {
                navController.navigate(Route.RecoveryPhrase.route)
            },
            onRecoverySetup = {
                navController.navigate(Route.SetupRecoveryPhrase.route)
            }
        )
    }
}
