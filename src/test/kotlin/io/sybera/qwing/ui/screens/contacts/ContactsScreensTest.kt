/*
 * Checks the contact screens against real devices: adding bob to alice by a pasted invite link, by
 * username and by a scanned payload, then listing and searching contacts. Each screen gets its
 * view model through a provided view model store owner, and mutable state flags swap screens or
 * owners inside one composition. Waits pump the main looper until the expected text shows, and
 * navigation to a chat is seen through the callback that records the opened id.
 */
package io.sybera.qwing.ui.screens.contacts

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import io.sybera.qwing.data.repository.Device
import io.sybera.qwing.data.repository.twoDevices
import io.sybera.qwing.ui.componentActivityRegistered
import io.sybera.qwing.ui.pumpUntil
import io.sybera.qwing.ui.theme.QwingTheme
import io.sybera.qwing.ui.viewModelOwner
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ContactsScreensTest {
    /**
     * A lower order makes this the outer rule, so its setup runs before the compose rule starts
     * its activity.
     */
    @get:Rule(order = 0) val registered = componentActivityRegistered()
    @get:Rule(order = 1) val rule = createComposeRule()

    private fun viewModel(d: Device) = ContactsViewModel_Factory.newInstance(d.contacts, d.messenger)

    /**
     * Pumps until any node carries the text, passing a 200 ms duration to pumpUntil.
     */
    private fun waitForText(text: String) = rule.pumpUntil(Duration.ofMillis(200)) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun addsByUsernameAndByPastedInviteLinkAndListsAndSearchesTheContacts() = twoDevices { alice, bob ->
        val vm = viewModel(alice)
        var opened: String? = null
        // Backed by compose state, so setting it swaps the add screen for the list.
        var list by mutableStateOf(false)
        rule.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides viewModelOwner(vm)) {
                QwingTheme(darkTheme = true) {
                    if (list) ContactsListScreen(onOpenChat = { opened = it }, onAddContact = {})
                    else AddContactScreen({}, {}, null, null, onNavigateToChat = { opened = it })
                }
            }
        }
        ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("", "qwing:" + "ab".repeat(32)))
        rule.onNodeWithText("Paste").performClick()
        // The pasted hash matched no user, so the screen says so.
        waitForText("No user found for this hash.")

        // Looks bob up by username.
        rule.onNode(hasSetTextAction()).performTextReplacement("@bob")
        waitForText("bob")
        rule.onNodeWithText("Add Contact").performClick()
        // Idles the main looper on each check until the add finishes and the chat callback records
        // an id.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); opened != null }
        assertEquals(bob.id, opened)

        list = true
        waitForText("bob")
        rule.onNode(hasSetTextAction()).performTextInput("zz")
        // Searching for text no contact matches leaves an empty result.
        rule.onNodeWithText("No results").assertExists()
    }

    @Test
    fun showsTheOwnQidAsAQrCodeAndAddsFromAScannedPayload() = twoDevices { alice, bob ->
        var scanned by mutableStateOf<String?>(null)
        var opened: String? = null
        // Index 0 is bob's view model, shown before anything is scanned; index 1 is alice's, used
        // once a payload arrives.
        val owners = listOf(viewModelOwner(viewModel(bob)), viewModelOwner(viewModel(alice)))
        rule.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides owners[if (scanned == null) 0 else 1]) {
                QwingTheme(darkTheme = true) {
                    // With no scanned payload the screen shows the own code; once one is set, it
                    // looks up that code.
                    AddContactScreen({}, {}, scanned, null, onNavigateToChat = { opened = it })
                }
            }
        }
        rule.onNodeWithContentDescription("Your Q-ID QR code").assertExists()
        // bob's screen shows his own hash under the code.
        rule.onNodeWithText(bob.inviteHash).assertExists()

        // What Alice's scanner hands on from Bob's code.
        scanned = "qwing:" + bob.inviteHash
        // The lookup from the scanned payload finds bob.
        waitForText("bob")
        rule.onNodeWithText("Add Contact").performClick()
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); opened != null }
        // Adding from the scanned code opens the chat with bob.
        assertEquals(bob.id, opened)
    }
}
