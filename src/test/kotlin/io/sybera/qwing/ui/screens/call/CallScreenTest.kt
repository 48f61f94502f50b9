/*
 * Runs a voice call between two devices through CallScreen. Alice's CallViewModel places the call
 * to bob and bob's repository accepts it. The screen then shows the timer, toggles mute and
 * speaker, and hangs up. Afterwards alice's call log holds one outgoing entry for bob, and Call
 * Again navigates with bob's id and the voice flag. Waits step the main looper 100 ms at a time so
 * looper-posted work runs between checks.
 */
package io.sybera.qwing.ui.screens.call

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.data.repository.CallRepository_Factory
import io.sybera.qwing.data.repository.Device
import io.sybera.qwing.data.repository.twoDevices
import io.sybera.qwing.domain.model.CallPhase
import io.sybera.qwing.ui.componentActivityRegistered
import io.sybera.qwing.ui.pumpUntil
import io.sybera.qwing.ui.theme.QwingTheme
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class CallScreenTest {
    @get:Rule(order = 0) val registered = componentActivityRegistered()
    @get:Rule(order = 1) val rule = createComposeRule()

    /**
     * Builds a call repository from the device's own parts, one per device.
     */
    private fun Device.calls() = CallRepository_Factory.newInstance(context, webrtc, signaling, messenger, db, prefs,
        CryptoProvider(), api, KeystoreManager())

    private fun waitUntil(done: () -> Boolean) = rule.pumpUntil(Duration.ofMillis(100), done)

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun placesAnsweredCallWithControlsThenHangsUpAndCallsAgain() = twoDevices { alice, bob ->
        alice.add(bob)
        // Each device adds the other as a contact before the call.
        bob.add(alice)
        val aliceCalls = alice.calls()
        val bobCalls = bob.calls()
        runBlocking { for (d in listOf(alice, bob)) d.signaling.connect() }
        // The call target and the video flag come from the saved state handed to the view model.
        val vm = CallViewModel_Factory.newInstance(SavedStateHandle(mapOf("contactId" to bob.id, "isVideo" to false)),
            aliceCalls, alice.messenger, alice.webrtc)
        // Captures what Call Again passes to onNavigateToCall.
        var again: Pair<String, Boolean>? = null
        rule.setContent {
            QwingTheme(darkTheme = true) { CallScreen(onNavigateBack = {}, onNavigateToCall = { id, v -> again = id to v }, viewModel = vm) }
        }
        waitUntil { shown("Ringing…") }
        waitUntil { bobCalls.callState.value?.phase == CallPhase.INCOMING_RINGING }
        runBlocking { bobCalls.acceptCall() }
        waitUntil { aliceCalls.callState.value?.phase == CallPhase.ACTIVE }
        // Accepts either reading in case a second ticks over before the check.
        waitUntil { shown("00:00") || shown("00:01") }

        rule.onNodeWithContentDescription("Mute").performClick()
        // Each toggle changes the button's content description, which the wait looks for.
        waitUntil { rule.onAllNodesWithContentDescription("Unmute").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Speaker").performClick()
        waitUntil { rule.onAllNodesWithContentDescription("Speaker off").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Hang up").performClick()
        waitUntil { shown("Call ended") }
        waitUntil { bobCalls.callState.value?.phase == CallPhase.ENDED }

        waitUntil { runBlocking { alice.db.callLogDao().getRecent(10).first() }.isNotEmpty() }
        // The log holds exactly one entry, outgoing, for bob.
        assertEquals(listOf(bob.id to true), runBlocking { alice.db.callLogDao().getRecent(10).first() }.map { it.contactId to it.isOutgoing })
        rule.onNodeWithText("Call Again").performClick()
        // Call Again reuses bob's id and the voice-only flag from the saved state.
        assertEquals(bob.id to false, again)
    }
}
