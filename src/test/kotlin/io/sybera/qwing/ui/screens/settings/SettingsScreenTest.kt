/*
 * Drives SettingsScreen for alice's device from twoDevices, building the view model from that
 * device's parts, and after each UI action checks alice's prefs or api. click() takes the last
 * node with a label, which the test relies on when a dialog repeats a label that is also on the
 * screen. type() fills the text fields in tree order. The first test covers the profile fields, a
 * username clash, theme and chat background, and logging out without a PIN. The second covers app
 * lock and panic PIN, privacy presets, unblocking a contact, clearing the cache and deleting the
 * account.
 */
package io.sybera.qwing.ui.screens.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.data.remote.AuthInterceptor
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.data.repository.AccountSealService
import io.sybera.qwing.data.repository.Device
import io.sybera.qwing.data.repository.twoDevices
import io.sybera.qwing.di.NetworkModule
import io.sybera.qwing.p2p.DecoyTrafficManager
import io.sybera.qwing.ui.componentActivityRegistered
import io.sybera.qwing.ui.pumpUntil
import io.sybera.qwing.ui.theme.QwingTheme
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val registered = componentActivityRegistered()
    @get:Rule(order = 1) val rule = createComposeRule()

    /** The settings of [d] on screen, their view model joined as the app's DI joins it. */
    private fun show(d: Device, onLogout: () -> Unit) {
        val authInterceptor = AuthInterceptor(d.prefs)
        // The socket and the OkHttp client share one AuthInterceptor built over the device's
        // prefs.
        val signaling = SignalingSocket(NetworkModule.provideOkHttpClient(authInterceptor), authInterceptor, NetworkModule.provideGson())
        val vm = SettingsViewModel_Factory.newInstance(d.auth, d.prefs, d.api, CryptoProvider(), d.db, signaling, d.messenger,
            d.contacts, DecoyTrafficManager(d.prefs, d.api), AccountSealService(d.context, d.prefs, KeystoreManager()), d.context)
        // Of the screen's callbacks only onLogout is observed; the others do nothing.
        rule.setContent { QwingTheme(darkTheme = true) { SettingsScreen(onLogout, {}, {}, false, {}, {}, {}, vm) } }
    }

    private fun until(done: () -> Boolean) = rule.pumpUntil(Duration.ofMillis(200), done)

    /** Clicks the last node showing [text], scrolled into view unless it sits in a dialog. */
    private fun click(text: String) = rule.onAllNodesWithText(text).onLast().run { runCatching { performScrollTo() }; performClick() }

    /**
     * fields[i] is the i-th node with a set-text action; clearing it first makes the typed text
     * replace any current value, such as the old display name.
     */
    private fun type(vararg texts: String) = rule.onAllNodes(hasSetTextAction()).let { fields ->
        texts.forEachIndexed { i, t -> fields[i].performTextClearance(); fields[i].performTextInput(t) }
    }

    @Test
    fun profileAppearanceAndLogOut() = twoDevices { alice, _ ->
        var loggedOut = false
        show(alice) { loggedOut = true }

        click("Display name"); type("Alice L"); click("Save")
        click("Bio"); type("hello"); click("Save")
        // One wait covers both saves, ending only when both values have reached alice's prefs.
        until { alice.prefs.displayName == "Alice L" && alice.prefs.bio == "hello" }

        // The username "bob" is already held, so the field shows an inline "taken" notice, Save
        // fails with a second message, and the shown handle stays "@alice".
        click("Username"); type("bob")
        until { rule.onAllNodesWithText("Username taken").fetchSemanticsNodes().isNotEmpty() }
        click("Save")
        until { rule.onAllNodesWithText("Username is already taken").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("@alice").assertExists()
        click("Username"); type("alice2"); click("Save")
        until { alice.prefs.username == "alice2" }

        click("Light")
        // No wait is needed here: the theme value is already in prefs when the click returns.
        assertEquals("light", alice.prefs.theme)
        click("Emerald")
        assertEquals("emerald", alice.prefs.theme)
        click("Ocean")
        assertEquals("ocean", alice.prefs.chatBackgroundStyle)

        // Without a PIN the account can't be sealed: logging out says so and leaves.
        click("Log out"); click("Log out")
        rule.onNodeWithText("No PIN is set", substring = true).assertExists()
        click("Log out")
        until { loggedOut }
    }

    @Test
    fun securityPrivacyStorageAndDeletingTheAccount() = twoDevices { alice, bob ->
        runBlocking { alice.add(bob); alice.contacts.blockContact(bob.id) }
        // 1 shl 20 is 1,048,576 bytes, which the storage row is expected to show as "1.0 MB".
        val cached = File(alice.context.cacheDir, "cached").apply { writeBytes(ByteArray(1 shl 20)) }
        var loggedOut = false
        show(alice) { loggedOut = true }

        // App lock: switching it on asks for the PIN first.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        type("123456", "123456"); click("Confirm")
        until { alice.prefs.appLockEnabled && alice.prefs.pinHash != null }
        // The panic PIN must differ from the PIN.
        rule.onAllNodesWithText("›")[1].performScrollTo().performClick()
        // Entering the regular PIN again must be refused with the "must be different" message, and
        // no panic hash is stored.
        type("123456", "123456"); click("Confirm")
        until { rule.onAllNodesWithText("Panic PIN must be different from your regular PIN").fetchSemanticsNodes().isNotEmpty() }
        click("OK")
        type("654321", "654321"); click("Confirm")
        until { alice.prefs.panicPinHash != null }

        // The Strict preset sets relay mode and switches off both read receipts and online status.
        click("Strict")
        assertEquals("relay", alice.prefs.webrtcMode)
        assertFalse(alice.prefs.readReceipts || alice.prefs.onlineStatus)
        // Changing a single option after choosing a preset turns the preset into "custom".
        click("P2P only")
        assertEquals("custom", alice.prefs.privacyPreset)

        until { rule.onAllNodesWithText("1 blocked").fetchSemanticsNodes().isNotEmpty() }
        click("1 blocked"); click("Unblock")
        // Each poll calls the api inside runBlocking, so the wait ends only when the server
        // reports no blocked contacts.
        until { runBlocking { alice.api.listBlocked().blocked.isEmpty() } }
        click("Close")

        until { rule.onAllNodesWithText("1.0 MB", substring = true).fetchSemanticsNodes().isNotEmpty() }
        click("Clear Cache")
        until { !cached.exists() }

        click("Delete account"); click("Delete")
        until { loggedOut }
        // Deleting the account clears the stored user id as well as calling onLogout.
        assertNull(alice.prefs.userId)
    }
}
