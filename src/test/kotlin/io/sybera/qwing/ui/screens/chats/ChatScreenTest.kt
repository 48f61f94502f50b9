package io.sybera.qwing.ui.screens.chats

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import io.sybera.qwing.data.repository.twoDevices
import io.sybera.qwing.ui.componentActivityRegistered
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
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
}
