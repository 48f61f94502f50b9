/*
 * Drives the recovery-phrase enrolment screens with real view models over the app's SecurePrefs,
 * with a ServerStandIn rule running as well. verified() waits for the 24 words, confirms that they
 * are written down, and then answers three "Tap word #N" prompts. It reads N from each prompt's
 * text and clicks the word at that 1-based position. The first test points the "qwing.server"
 * property at a closed port and waits for a "Re-keying failed" toast. The second test enrols an
 * account made without a phrase, checks the stored words, seals and unlocks the account with a
 * PIN, and then swaps the store owner so that RecoveryPhraseScreen shows the same words.
 */
package io.sybera.qwing.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.crypto.PinHasher
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.repository.AccountSealService
import io.sybera.qwing.data.repository.ServerStandIn
import io.sybera.qwing.data.repository.authRepository
import io.sybera.qwing.ui.componentActivityRegistered
import io.sybera.qwing.ui.pumpUntil
import io.sybera.qwing.ui.theme.QwingTheme
import io.sybera.qwing.ui.viewModelOwner
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class RecoveryPhraseTest {
    @get:Rule(order = 0) val registered = componentActivityRegistered()
    @get:Rule(order = 1) val rule = createComposeRule()
    /**
     * Order 2 makes this the innermost rule, so it runs inside the compose rule and the
     * registration rule.
     */
    @get:Rule(order = 2) val server = ServerStandIn()

    /** Waits for [done], letting the main looper's clock run (login's push-token retries wait on it). */
    private fun until(done: () -> Boolean) = rule.pumpUntil(Duration.ofSeconds(1), done)

    /** Waits for [enroll]'s words, then picks the three asked for; returns the words. */
    private fun verified(enroll: EnrollViewModel): List<String> {
        // Only a full list of exactly 24 words counts as ready.
        until { enroll.words.size == 24 }
        val words = enroll.words
        rule.onNodeWithText("I've written them down").performClick()
        repeat(3) {
            // single() fails the test unless exactly one "Tap word #" prompt is on screen in each
            // round; a prompt reading "Tap word #7" yields 7 and selects words[6].
            val position = rule.onAllNodesWithText("Tap word #", substring = true).fetchSemanticsNodes().single()
                .config[SemanticsProperties.Text].single().text.removePrefix("Tap word #").toInt()
            // A word can match more than one node, so the first match is clicked.
            rule.onAllNodesWithText(words[position - 1]).onFirst().performClick()
        }
        return words
    }

    @Test
    fun aReKeyingThatCannotReachTheServerSaysSo() {
        val prefs = SecurePrefs(ApplicationProvider.getApplicationContext())
        // A server setting that names a port nothing listens on.
        System.setProperty("qwing.server", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val enroll = EnrollViewModel_Factory.newInstance(authRepository(prefs))
        rule.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides viewModelOwner(enroll)) {
                QwingTheme(darkTheme = true) { EnrollMnemonicNav(onComplete = {}, onBack = {}) }
            }
        }
        verified(enroll)
        // getTextOfLatestToast is null until a toast has been shown, so the == true check keeps
        // the wait going until then.
        until { ShadowToast.getTextOfLatestToast()?.startsWith("Re-keying failed") == true }
    }

    @Test
    fun aPhraseSetUpLaterIsShownAgainAfterUnlockingWithThePin() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = SecurePrefs(context)
        val auth = authRepository(prefs)
        // An account made without a recovery phrase.
        runTest { auth.generateKeys(); auth.login() }
        val enroll = EnrollViewModel_Factory.newInstance(auth)
        // The owner is Compose state, so assigning a new one later recomposes the provider with a
        // different view-model store.
        var owner by mutableStateOf(viewModelOwner(enroll))
        var enrolled = false
        var viewing by mutableStateOf(false)
        rule.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                QwingTheme(darkTheme = true) {
                    if (viewing) RecoveryPhraseScreen(onClose = {}) else EnrollMnemonicNav(onComplete = { enrolled = true }, onBack = {})
                }
            }
        }

        val words = verified(enroll)
        until { enrolled }
        // The words shown on screen must equal the words stored by the auth repository, in the
        // same order.
        assertEquals(words, auth.getStoredMnemonicWords())

        // Sealed with the PIN and opened again with it, the phrase is still there to view.
        prefs.pinSalt = "salt"
        prefs.pinHash = PinHasher.hash("2468", "salt")
        val seal = AccountSealService(context, prefs, KeystoreManager())
        assertEquals(AccountSealService.SealOutcome.OK, seal.seal("2468"))
        assertEquals(AccountSealService.UnlockOutcome.OK, seal.unlockWithPin("2468"))
        // The new owner and the viewing flag change together, so the recomposition that shows
        // RecoveryPhraseScreen finds its own view model, built on the same auth repository.
        owner = viewModelOwner(RecoveryPhraseViewModel_Factory.newInstance(auth))
        viewing = true
        // Each of the 24 words must be present at least once on the viewing screen.
        words.forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }
    }
}
