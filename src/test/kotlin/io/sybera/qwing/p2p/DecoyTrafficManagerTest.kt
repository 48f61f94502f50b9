package io.sybera.qwing.p2p

import androidx.test.core.app.ApplicationProvider
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.crypto.MnemonicService
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.AddContactRequest
import io.sybera.qwing.data.remote.AuthInterceptor
import io.sybera.qwing.data.repository.AuthRepository
import io.sybera.qwing.di.NetworkModule
import io.sybera.qwing.stubs.keystore.AndroidKeyStoreStub
import io.sybera.qwing.stubs.server.QwingServerStub
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DecoyTrafficManagerTest {
    private val server = QwingServerStub.start()

    @After fun stop() {
        System.clearProperty("qwing.server")
        server.stop()
    }

    /** What reaches the contact through the server, and the contact's ratchet dropping it as a decoy. */
    @Test
    fun decoysGoToAContactWhileOnAndStopWithStop() = runTest {
        AndroidKeyStoreStub.install()
        System.setProperty("qwing.server", "http://127.0.0.1:${server.port}")
        val prefs = SecurePrefs(ApplicationProvider.getApplicationContext())
        val api = NetworkModule.provideQwingApi(NetworkModule.provideRetrofit(
            NetworkModule.provideOkHttpClient(AuthInterceptor(prefs)), NetworkModule.provideGson()))
        val crypto = CryptoProvider()
        val auth = AuthRepository(api, crypto, prefs, KeystoreManager(), MnemonicService())
        val bob = auth.generateKeys().let { auth.login() }
        val bobToken = prefs.accessToken
        auth.clearIdentity()
        val alice = auth.generateKeys().let { auth.login() }
        api.addContact(AddContactRequest(bob.publicKey))
        prefs.setSessionData(bob.id, """{"version":5}""")
        val decoys = DecoyTrafficManager(prefs, api)

        decoys.start() // "off": nothing is sent
        prefs.decoyFrequency = "high"
        decoys.start()
        Thread.sleep(1_000)
        decoys.stop()
        Thread.sleep(8_000) // longer than any gap at "high"

        prefs.accessToken = bobToken
        val sent = api.getPendingMessages().messages.single()
        assertNull(sent.senderId)
        assertTrue(crypto.verifySenderHint(sent.hs!!, crypto.computePeerBinding(alice.publicKey, bob.publicKey), alice.publicKey))
        val session = """{"version":5,"rootKey":"AAAA"}"""
        val opened = crypto.ratchetDecrypt(session, sent.messageCiphertext, alice.publicKey, bob.publicKey)
        assertTrue(opened.isDecoy)
        assertEquals(session, opened.sessionJson)
    }
}
