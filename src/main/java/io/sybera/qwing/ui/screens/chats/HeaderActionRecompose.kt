/*
 * Captures every argument of one header call, including the changed and defaults bitmasks, so that
 * a restart can replay them unchanged.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.runtime.Composer

// Restarts the header composable with the arguments it was first called with.
class HeaderActionRecompose(
    val text: String,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val secondText: String,
    val thirdText: String,
    val fourthText: String,
    val thirdFlag: Boolean,
    val count: Int,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val fourthAction: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : (Composer, Int) -> Unit {
    /**
     * The composer and flags come from the restart itself and are passed after the captured
     * values.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        return headerActionRecompose(
            text, firstFlag, secondFlag, secondText, thirdText, fourthText, thirdFlag, count,
            firstAction, secondAction, thirdAction, fourthAction, changed, changed1, defaults,
            composer, changedFlags
        )
    }
}
