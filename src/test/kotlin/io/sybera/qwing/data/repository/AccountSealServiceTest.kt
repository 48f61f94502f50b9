package io.sybera.qwing.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.crypto.PinHasher
import io.sybera.qwing.data.local.SecurePrefs
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSealServiceTest {
    @get:Rule val server = ServerStandIn()

    @Test
    fun aSealedAccountIsUnreadableUntilTheRightPinOrTheRecoveryPhraseOpensIt() = runTest {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = SecurePrefs(context)
        val auth = authRepository(prefs)
        val words = auth.beginMnemonicRegistration().words
        val me = auth.completeMnemonicRegistration(words)
        // The PIN as SettingsViewModel.setPin stores it.
        prefs.pinSalt = "9b2f7c1e-salt"
        prefs.pinHash = PinHasher.hash("2468", "9b2f7c1e-salt")
        val seal = AccountSealService(context, prefs, KeystoreManager())

        assertEquals(AccountSealService.SealOutcome.OK, seal.seal("2468"))
        assertTrue(seal.isSealed())
        assertNull(auth.getStoredMnemonicWords())
        assertNull(prefs.accessToken)
        assertEquals("No private key", runCatching { auth.login() }.exceptionOrNull()?.message)

        assertEquals(AccountSealService.UnlockOutcome.WRONG_CREDENTIAL, seal.unlockWithPin("1357"))
        assertTrue(seal.isSealed())
        assertEquals(AccountSealService.UnlockOutcome.OK, seal.unlockWithPin("2468"))
        assertEquals(me.id, auth.login().id)

        assertEquals(AccountSealService.SealOutcome.OK, seal.seal("2468"))
        assertEquals(AccountSealService.UnlockOutcome.OK, seal.unlockWithMnemonic(words.map { it.uppercase() }))
        assertEquals(words, auth.getStoredMnemonicWords())
        assertEquals(me.id, auth.login().id)
    }
}
