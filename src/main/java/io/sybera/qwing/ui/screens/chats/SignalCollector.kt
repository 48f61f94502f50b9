/*
 * Applies signaling events from the current chat partner to ChatViewModel state. Typing events set
 * the typing flag with a timed reset, and screenshot-protect events set screenshot blocking. Other
 * senders and event kinds are ignored.
 */
package io.sybera.qwing.ui.screens.chats

import io.sybera.qwing.data.remote.SignalingSocket.SignalEvent
import io.sybera.qwing.data.remote.SignalingSocket.SignalEvent.ScreenshotProtect
import io.sybera.qwing.data.remote.SignalingSocket.SignalEvent.Typing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class SignalCollector(private val viewModel: ChatViewModel, private val scope: CoroutineScope) : FlowCollector<SignalEvent> {
    override suspend fun emit(event: SignalEvent) {
        when {
            event is Typing && event.from == viewModel.contactId -> {
                viewModel._contactTyping.value = event.isTyping
                // Auto-clear after 5 seconds if no update
                viewModel.typingJob?.cancel()
                if (event.isTyping) {
                    // The job is stored in the view model so the next event can cancel it. For
                    // example, typing events at 0s and 3s keep the flag set until 8s.
                    viewModel.typingJob = scope.launch {
                        delay(5_000)
                        viewModel._contactTyping.value = false
                    }
                }
            }
            event is ScreenshotProtect && event.from == viewModel.contactId -> {
                // "enabled=true" means the sender enabled protection — block screenshots on our screen
                viewModel._contactScreenshotBlocking.value = event.enabled
            }
        }
    }
}
