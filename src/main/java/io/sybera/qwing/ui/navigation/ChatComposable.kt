/*
 * Shows the chat screen for the contactId carried in the back-stack entry's arguments, and turns
 * the screen's callbacks into navigation on the shared NavHostController. When the id is missing,
 * blank or rejected by isValidContactId, the entry pops itself and the screen is never drawn.
 * Call, profile and group-info targets must pass the same check, or the tap does nothing.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.ui.screens.chats.ChatScreen

/**
 * 聊天页目的地
 */
internal class ChatComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.animation.AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val contactId = backStackEntry.arguments?.getString("contactId")
        // isNullOrBlank runs first, so isValidContactId is only reached with a non-null, non-blank
        // string.
        if (contactId.isNullOrBlank() || !isValidContactId(contactId)) {
            // The pop sits in LaunchedEffect(Unit) so it runs once, after composition, rather than
            // on every recomposition.
            LaunchedEffect(Unit) { navController.popBackStack() }
            return
        }

        ChatScreen(
            onNavigateBack = {
                navController.popBackStack()
            },
            onNavigateToCall = { targetUserId, isVideo ->
                if (isValidContactId(targetUserId)) {
                    navController.navigate(Route.Call.create(targetUserId, isVideo))
                }
            },
            onNavigateToContactProfile = { targetUserId ->
                if (isValidContactId(targetUserId)) {
                    navController.navigate(Route.ContactProfile.create(targetUserId))
                }
            },
            onNavigateToGroupInfo = { groupId ->
                if (isValidContactId(groupId)) {
                    navController.navigate(Route.GroupInfo.create(groupId))
                }
            }
        )
    }
}
