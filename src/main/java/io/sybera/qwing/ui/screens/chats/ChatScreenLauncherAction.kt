/*
 * Bundles the view model, context, a callback, an activity-result launcher and two state holders
 * into a no-argument action that forwards all of them to onChatScreenLauncherAction.
 */
package io.sybera.qwing.ui.screens.chats

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class ChatScreenLauncherAction(
    val viewModel: ChatViewModel,
    val context: Context,
    val callback: Function2<*, *, *>,
    val launcher: ManagedActivityResultLauncher<*, *>,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>
) : () -> Unit {
    override fun invoke() {
        return onChatScreenLauncherAction(viewModel, context, callback, launcher, firstState, secondState)
    }
}
