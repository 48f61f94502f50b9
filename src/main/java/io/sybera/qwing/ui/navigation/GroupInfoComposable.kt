/*
 * Shows group info for the groupId in the back-stack arguments, and checks that id with
 * isValidContactId, the same check used for contacts. An invalid id pops the entry. Back pops
 * once, while leaving the group rebuilds the stack at the chat list.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.sybera.qwing.ui.screens.chats.GroupInfoScreen

/**
 * 群信息页目的地
 */
internal class GroupInfoComposable(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.animation.AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val groupId = backStackEntry.arguments?.getString("groupId")
        if (groupId.isNullOrBlank() || !isValidContactId(groupId)) {
            LaunchedEffect(Unit) { navController.popBackStack() }
            return
        }
        GroupInfoScreen(
            onBack = { navController.popBackStack() },
            onLeft = {
                // 退出后回到聊天列表顶层
                navController.navigate(Route.ChatList.route) {
                    // inclusive removes the old ChatList entry and everything above it, such as
                    // the group's chat and this page. The navigate then pushes a single fresh
                    // ChatList.
                    popUpTo(Route.ChatList.route) { inclusive = true }
                    launchSingleTop = true
                }
            }
        )
    }
}
