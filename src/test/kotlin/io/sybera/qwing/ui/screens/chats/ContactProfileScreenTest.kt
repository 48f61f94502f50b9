/*
 * Checks the contact profile screen for bob as alice sees it: the safety number shown matches the
 * one bob computes, marking it verified and blocking bob change the screen and the contact store,
 * and a link from an earlier message shows under the shared links tab. The profile and the shared
 * media screen are swapped through a remembered tab index, as the navigation graph would do, and
 * both read the same chat view model.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import io.sybera.qwing.data.repository.twoDevices
import io.sybera.qwing.ui.componentActivityRegistered
import io.sybera.qwing.ui.pumpUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactProfileScreenTest {
    /**
     * A lower order makes this the outer rule, so its setup runs before the compose rule starts
     * its activity.
     */
    @get:Rule(order = 0) val registered = componentActivityRegistered()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun theSafetyNumberIsVerifiedTheContactBlockedAndSharedLinksOpened() = twoDevices { alice, bob ->
        alice.add(bob)
        // Puts one link into the conversation for the shared links tab to list.
        runBlocking { alice.messenger.sendMessage(bob.id, "see https://example.org/page") }
        val vm = alice.chat(bob.id)
        rule.show(vm) {
            var tab by remember { mutableStateOf<Int?>(null) }
            // A null tab shows the profile; the profile's last callback sets the tab and the media
            // screen's back clears it.
            tab?.let { SharedMediaScreen(it, onBack = { tab = null }) }
                ?: ContactProfileScreen({}, { _, _ -> }, { _, _ -> }, {}, { _, t -> tab = t })
        }
        // Both sides compute the same number from the two keys.
        val number = bob.messenger.computeSafetyNumber(alice.prefs.dilithiumPublicKey!!)!!
        rule.waitFor(hasText(number))
        // The action sits below the visible part of the screen, so it is scrolled into view first.
        rule.onNodeWithText("Mark as verified").performScrollTo().performClick()
        rule.waitFor(hasText("Verified"))
        rule.onNodeWithText("Block").performScrollTo().performClick()
        rule.waitFor(hasText("Unblock"))
        // The button turning to Unblock is not enough; the block must also be stored for alice.
        rule.pumpUntil { runBlocking { alice.contacts.isBlockedLocal(bob.id) } }

        // The count comes from the one link sent above; clicking opens that tab.
        rule.onNodeWithText("Links (1)").performScrollTo().performClick()
        rule.waitFor(hasText("Shared links"))
        rule.waitFor(hasText("https://example.org/page"))
    }
}
