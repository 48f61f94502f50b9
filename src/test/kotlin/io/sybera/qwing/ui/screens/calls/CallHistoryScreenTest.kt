/*
 * Checks that a call written straight into alice's call log shows on the call history screen under
 * bob's name, with its direction and length, and that tapping the row calls back with bob's id and
 * the call's video flag. The call log row is inserted before the view model is built, and the test
 * then idles the main looper in steps until the row appears.
 */
package io.sybera.qwing.ui.screens.calls

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.sybera.qwing.data.local.entity.CallLogEntity
import io.sybera.qwing.data.repository.twoDevices
import io.sybera.qwing.ui.componentActivityRegistered
import io.sybera.qwing.ui.theme.QwingTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallHistoryScreenTest {
    /**
     * A lower order makes this the outer rule, so its setup runs before the compose rule below
     * starts its activity.
     */
    @get:Rule(order = 0) val registered = componentActivityRegistered()
    @get:Rule(order = 1) val rule = createComposeRule()

    @Test
    fun listsLoggedCallsUnderTheContactsNameAndCallsBack() = twoDevices { alice, bob ->
        alice.add(bob)
        runBlocking {
            // Started a minute ago and lasting 75 seconds, which the screen should show as 1:15.
            alice.db.callLogDao().insert(CallLogEntity(contactId = bob.id, isOutgoing = true, isVideo = true,
                startedAt = System.currentTimeMillis() - 60_000, duration = 75))
        }
        var calledBack: Pair<String, Boolean>? = null
        // Built straight from the generated factory with alice's call log table and messenger, and
        // handed to the screen as its model.
        val model = CallHistoryViewModel_Factory.newInstance(alice.db.callLogDao(), alice.messenger)
        rule.setContent {
            QwingTheme(darkTheme = true) {
                CallHistoryScreen(onCallBack = { id, video -> calledBack = id to video }, model = model)
            }
        }
        rule.waitUntil(10_000) {
            // Each check moves the main looper's clock on by 100 ms so queued work, such as the
            // view model's loading, runs before the node tree is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.onAllNodesWithText("bob").fetchSemanticsNodes().isNotEmpty()
        }
        // 75 seconds is 1 minute and 15 seconds, shown after the direction and a middle dot.
        rule.onNodeWithText("Outgoing \u00b7 1:15").assertExists()
        rule.onNodeWithText("bob").performClick()
        // The logged call was a video call, so the callback should get true along with bob's id.
        assertEquals(bob.id to true, calledBack)
    }
}
