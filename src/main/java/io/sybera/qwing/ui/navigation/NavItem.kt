package io.sybera.qwing.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One navigation-bar destination: [route] is the nav-graph route string, shown with
 * [selectedIcon] or [unselectedIcon] and described by [contentDescription].
 */
internal data class NavItem(
    val route: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val contentDescription: String,
)
