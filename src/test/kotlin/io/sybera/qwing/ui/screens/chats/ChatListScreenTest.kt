/*
 * Drives the chat list and archived chats screens for alice, who has messages from bob and carol.
 * Both screens share one view model, shown through the remembered archived flag, so the archiving
 * done on one shows on the other. Rows are reached by long-pressing their name and choosing a menu
 * item, and their order on screen is checked by comparing the tops of their bounds. Every step
 * waits for the screen to reflect the change before the next one runs.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import io.sybera.qwing.data.repository.Device
import io.sybera.qwing.data.repository.twoDevices
import io.sybera.qwing.ui.componentActivityRegistered
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest {
    /**
     * A lower order makes this the outer rule, so its setup runs before the compose rule starts
     * its activity.
     */
    @get:Rule(order = 0) val registered = componentActivityRegistered()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    private fun menu(row: String, item: String) {
        // A long press opens the row's menu; the item is then clicked by its text.
        rule.onNodeWithText(row).performTouchInput { longClick() }
        rule.onNodeWithText(item).performClick()
    }

    /**
     * A smaller top means higher on screen, which is how list order is compared.
     */
    private fun top(text: String) = rule.onNodeWithText(text).getUnclippedBoundsInRoot().top

    @Test
    fun conversationsShowNewestFirstWithUnreadCountsAndArePinnedMutedArchivedAndDeleted() = twoDevices { alice, bob ->
        val carol = Device("c", "carol")
        alice.add(bob)
        alice.add(carol)
        bob.add(alice)
        carol.add(alice)
        runBlocking {
            bob.messenger.sendMessage(alice.id, "from bob")
            carol.messenger.sendMessage(alice.id, "from carol")
            carol.messenger.sendMessage(alice.id, "again")
        }
        // One unread message from bob plus two from carol make 3, so alice has fetched them all
        // before the screen is shown.
        alice.fetchUntil { runBlocking { alice.messenger.getConversations().first() }.sumOf { it.unreadCount } == 3 }
        val vm = alice.chatList()
        rule.show(vm) {
            var archived by remember { mutableStateOf(false) }
            // Clicking the archived entry calls the last callback, which flips the remembered flag
            // and swaps in the archived screen with the same view model.
            if (archived) ArchivedChatsScreen(vm, {}, { archived = false })
            else ChatListScreen({}, {}, {}, {}, {}, { _, _ -> }, { archived = true })
        }
        // Matchers joined with and must hold on one node, so this checks that carol's row shows
        // her latest text and an unread count of 2.
        rule.waitFor(hasText("carol") and hasText("again") and hasText("2"))
        rule.waitFor(hasText("bob") and hasText("from bob") and hasText("1"))
        // carol wrote last, so her row sits above bob's.
        assertTrue(top("carol") < top("bob"))

        menu("bob", "Pin")
        rule.waitFor(hasText("bob") and hasContentDescription("Pinned"))
        // Once pinned, bob's row moves above carol's even though carol's message is newer.
        assertTrue(top("bob") < top("carol"))
        menu("carol", "Mute")
        rule.waitFor(hasText("carol") and hasContentDescription("Muted"))
        menu("carol", "Archive")
        // An archived chat leaves the main list.
        rule.waitFor(hasText("carol"), gone = true)
        rule.onNodeWithText("Archived (1)").performClick()
        rule.waitFor(hasText("carol") and hasText("again"))
        menu("carol", "Delete")
        // Deleting the only archived chat leaves the archived screen empty.
        rule.waitFor(hasText("No archived chats"))
    }
}
