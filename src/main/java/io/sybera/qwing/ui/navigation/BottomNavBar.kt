/*
 * Draws a translucent bottom tab bar that switches between the top-level screens of a
 * NavController. BottomNavBar reads the current back-stack entry as Compose state, so the bar
 * recomposes after each navigation and highlights the tab whose route equals the current
 * destination's route. It filters the fixed tab list, sizes the bar from the system navigation-bar
 * inset, and gives each tab an equal share of the width through NavIcon. NavIcon turns a tap into
 * haptic feedback and then the navigate callback, which pops back to the chat list while saving
 * and restoring each tab's state.
 */
package io.sybera.qwing.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.PeopleOutline
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState
import io.sybera.qwing.ui.theme.QwingColors

/**
 * The order of this list sets the left-to-right tab order, and contentDescription is also shown as
 * the visible label.
 */
private val navItems = listOf(
    NavItem(Route.ChatList.route, Icons.Filled.ChatBubble, Icons.Outlined.ChatBubbleOutline, "Chats"),
    NavItem(Route.Contacts.route, Icons.Filled.People, Icons.Outlined.PeopleOutline, "Contacts"),
    NavItem(Route.Calls.route, Icons.Filled.Call, Icons.Outlined.Call, "Calls"),
    NavItem(Route.Vault.route, Icons.Filled.Shield, Icons.Outlined.Shield, "Vault"),
    NavItem(Route.Wallet.route, Icons.Filled.AccountBalanceWallet, Icons.Outlined.AccountBalanceWallet, "Wallet")
)

//region BOTTOM NAV BAR (translucent)

@Composable
fun BottomNavBar(navController: NavController,showWallet: Boolean = true) {
    // Because this is observed state, selection also follows back presses, not only taps on the
    // bar.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Null until the graph has a destination, and then no tab matches, so none is selected.
    val currentRoute = backStackEntry?.destination?.route

    // The wallet tab is hidden unless requested
    val visibleItems = if (showWallet) navItems else navItems.filterNot { it.route == Route.Wallet.route }
    // For example, an inset of 24.dp gives a 56.dp bar, while an inset of 48.dp or more gives a
    // 70.dp bar.
    val navBarsPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val barHeight = if (navBarsPadding < 48.dp) 56.dp else 70.dp

    // Background comes before navigationBarsPadding, so the translucent fill extends behind the
    // system bar while the tabs sit above it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(QwingColors.bg.copy(alpha = 0.92f))
            .navigationBarsPadding()
    ) {
        // Top separator line
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(QwingColors.separator)
                .align(Alignment.TopCenter)
        )

        // Each tab takes weight(1f), so the width is split equally: five tabs get a fifth each.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(barHeight)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With showWallet false, the four remaining tabs each get a quarter of the width.
            visibleItems.forEach { item ->
                val selected = currentRoute == item.route
                // Tapping the tab that is already selected still gives haptic feedback but does
                // not navigate.
                NavIcon(
                    item = item,
                    selected = selected,
                    onClick = {
                        if (currentRoute != item.route) {
                            // The route string is the same one compared against currentRoute, so
                            // it must match the destination's route exactly for the highlight to
                            // work.
                            navController.navigate(item.route) {
                                // Keeps the back stack at the chat list plus at most the chosen
                                // tab, and saves the state of the tabs it pops.
                                popUpTo(Route.ChatList.route) { saveState = true }
                                launchSingleTop = true
                                // Brings back any state saved when this tab was popped earlier.
                                restoreState = true
                            }
                        }
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Renders one tab as an icon above a label, with the filled icon and accent tint when selected.
 */
@Composable
private fun NavIcon(
    item: NavItem,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered so the ripple keeps tracking a press across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val hapticFeedback = LocalHapticFeedback.current

    // fillMaxHeight makes the whole column of the tab clickable, and the ripple is bounded to that
    // area.
    Column(

        modifier = modifier
            .fillMaxHeight()
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = true, color = QwingColors.accent),
                onClick = {
                    hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                    onClick()
                }
            ),

        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center

    ) {
        // A single tint keeps the icon and the label colour in step.
        val tint = if (selected) QwingColors.accent else QwingColors.textSecondary
        Icon(
            imageVector = if (selected) item.selectedIcon else item.unselectedIcon,
            contentDescription = item.contentDescription,
            modifier = Modifier.size(22.dp),
            tint = tint
        )

        Spacer(Modifier.height(3.dp))

        Text(
            text = item.contentDescription,
            style = TextStyle(
                color = tint,
                fontSize = 10.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
            )
        )
    }
}

//endregion
