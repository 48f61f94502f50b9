/*
 * Pops the top entry off the given controller's back stack when invoked.
 */
package io.sybera.qwing.ui.navigation

import androidx.navigation.NavHostController

class PopBackStackAction(private val navController: NavHostController) {

    suspend operator fun invoke() {
        navController.popBackStack()
    }
}
