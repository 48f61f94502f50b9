package io.sybera.qwing.ui.screens.chats

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import io.sybera.qwing.data.repository.Device
import io.sybera.qwing.data.repository.twoDevices
import io.sybera.qwing.ui.componentActivityRegistered
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule(order = 0) val registered = componentActivityRegistered()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private fun ChatRule.chat(vm: ChatViewModel) = show(vm) { ChatScreen({}, { _, _ -> }, {}, {}) }

    @Test
    fun aTextIsSentAndTheReplyShowsButABlankOneCannotBeSent() = twoDevices { alice, bob ->
        alice.add(bob)
        rule.chat(alice.chat(bob.id))
        val input = rule.onNode(hasSetTextAction())
        input.performTextInput("   ")
        rule.onNodeWithContentDescription("Send").assertDoesNotExist()
        input.performTextReplacement("hello bob")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitFor(hasText("hello bob"))
        rule.waitFor(hasContentDescription("SENT"))

        bob.fetchUntil { "hello bob" in bob.texts(alice) }
        runBlocking { bob.messenger.sendMessage(alice.id, "hi alice") }
        rule.waitFor(hasText("hi alice"))
    }

    private fun longPress(text: String) {
        rule.onAllNodesWithText(text)[0].performTouchInput { longClick() }
        rule.waitForIdle()
    }

    @Test
    fun aMessageIsReactedToRepliedToEditedFoundForwardedAndDeleted() = twoDevices { alice, bob ->
        val carol = Device("c", "carol")
        alice.add(bob)
        alice.add(carol)
        runBlocking {
            listOf("first", "second").forEach { alice.messenger.sendMessage(bob.id, it) }
            alice.messenger.sendMessage(carol.id, "hi carol")
        }
        // Carol answers the first message with a delivery token, which a forward needs.
        carol.fetchUntil { "hi carol" in carol.texts(alice) }
        alice.fetchUntil { runBlocking { alice.db.deliveryTokenDao().getTokenForContact(carol.id) } != null }
        rule.chat(alice.chat(bob.id))
        rule.waitFor(hasText("second"))

        longPress("first")
        rule.onNodeWithText("👍").performClick()
        rule.waitFor(hasText("👍=[me]"))
        longPress("first")
        rule.onNodeWithText("Reply").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("re: first")
        rule.onNodeWithContentDescription("Send").performClick()
        // Sent bubbles carry their status; one send at a time, so each waits for the last.
        rule.waitFor(hasText("re: first") and hasContentDescription("SENT"))
        longPress("second")
        rule.onNodeWithText("Edit").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("second, edited")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitFor(hasText("second, edited") and hasContentDescription("SENT"))

        rule.onNodeWithContentDescription("Search").performClick()
        rule.onNode(hasSetTextAction() and hasText("Search in chat")).performTextInput("edited")
        rule.waitFor(hasText("1/1"))
        rule.onNodeWithContentDescription("Close search").performClick()

        longPress("first")
        rule.onNodeWithText("Forward").performClick()
        rule.waitFor(hasText("carol"))
        rule.onNodeWithText("carol").performClick()
        rule.onNodeWithText("Forward to 1").performClick()
        // The picker closes once the forward is sent.
        rule.waitFor(hasText("Forward to 1"), gone = true)
        rule.fetchUntil(carol) { "first" in carol.texts(alice) }

        longPress("second, edited")
        rule.onNodeWithText("Delete for everyone").performClick()
        rule.waitFor(hasText("second, edited"), gone = true)
        rule.fetchUntil(bob) { bob.texts(alice) == listOf("first", "re: first") }
        val reply = runBlocking { bob.messenger.getMessages(alice.id).first() }.last()
        assertEquals("first", reply.replyToText)
    }
}
