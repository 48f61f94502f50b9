/*
 * Renders RecoveryNav with a real RecoveryViewModel and drives the restore flow. A phrase with one
 * wrong word shows the not-found error, the right phrase shows the welcome with the username, and
 * Continue calls onSuccess. The view model reaches the screen through a prepared
 * ViewModelStoreOwner, and each wait for text advances the main looper's clock.
 */
package io.sybera.qwing.ui.screens.auth

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.repository.ServerStandIn
import io.sybera.qwing.data.repository.authRepository
import io.sybera.qwing.ui.componentActivityRegistered
import io.sybera.qwing.ui.pumpUntil
import io.sybera.qwing.ui.theme.QwingTheme
import io.sybera.qwing.ui.viewModelOwner
import java.time.Duration
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class RecoveryNavTest {
    /**
     * The activity must be registered before the compose rule launches it, hence order 0.
     */
    @get:Rule(order = 0) val registered = componentActivityRegistered()
    @get:Rule(order = 1) val rule = createComposeRule()
    @get:Rule(order = 2) val server = ServerStandIn()

    /**
     * Fills the text fields in order, clearing each one first so a second attempt replaces the
     * previous words, then presses Restore.
     */
    private fun enter(words: List<String>) {
        val fields = rule.onAllNodes(hasSetTextAction())
        words.forEachIndexed { i, w -> fields[i].performTextClearance(); fields[i].performTextInput(w) }
        rule.onNodeWithText("Restore").performClick()
    }

    /** Waits for [text], letting the main looper's clock run (login's push-token retries wait 12 s on it). */
    private fun waitForText(text: String) = rule.pumpUntil(Duration.ofSeconds(1)) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun restoresAnAccountFromItsWordsAndRefusesAWrongWord() {
        val prefs = SecurePrefs(ApplicationProvider.getApplicationContext())
        val repo = authRepository(prefs)
        lateinit var words: List<String>
        // Registers through the phrase and sets the username that the welcome text shows.
        runTest { words = repo.beginMnemonicRegistration().words.also { repo.completeMnemonicRegistration(it); repo.updateUsername("alice") } }
        // With the local identity cleared, login can succeed only by restoring from the words.
        repo.clearIdentity()
        var finished = false
        rule.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides viewModelOwner(RecoveryViewModel_Factory.newInstance(repo))) {
                QwingTheme(darkTheme = true) { RecoveryNav(onSuccess = { finished = true }, onCancel = {}) }
            }
        }

        // Swaps the first word for "zoo", or for "abandon" when it already is "zoo", so it always
        // differs from the real one.
        enter(listOf(if (words[0] == "zoo") "abandon" else "zoo") + words.drop(1))
        waitForText("Account not found, or wrong phrase.")
        enter(words)
        waitForText("Welcome back, alice.")
        rule.onNodeWithText("Continue").performClick()
        // Pressing Continue ran the onSuccess callback.
        assertTrue(finished)
    }
}
