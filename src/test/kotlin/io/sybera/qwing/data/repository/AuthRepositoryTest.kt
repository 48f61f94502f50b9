package io.sybera.qwing.data.repository

import androidx.test.core.app.ApplicationProvider
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.stubs.server.QwingServerStub
import java.time.Duration
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private var server: QwingServerStub? = null
    private lateinit var prefs: SecurePrefs
    private lateinit var api: QwingApi

    /** The server stand-in on this machine, and AuthRepository joined to it as the app's DI joins it. */
    private fun repository(accessTokenTtl: Duration = Duration.ofMinutes(15)): AuthRepository {
        val stub = QwingServerStub.start(accessTokenTtl = accessTokenTtl).also { server = it }
        System.setProperty("qwing.server", "http://127.0.0.1:${stub.port}")
        prefs = SecurePrefs(ApplicationProvider.getApplicationContext())
        api = qwingApi(prefs)
        return authRepository(prefs, api)
    }

    private suspend fun AuthRepository.createAccount() = generateKeys().let { login() }

    private suspend fun status(block: suspend () -> Unit) = (runCatching { block() }.exceptionOrNull() as HttpException).code()

    @After
    fun stop() {
        System.clearProperty("qwing.server")
        server?.stop()
    }

    @Test
    fun createAccountRegistersLogsInAndUploadsPrekeys() = runTest {
        val repo = repository()
        val user = repo.createAccount()
        assertTrue(repo.isAuthenticated)
        assertEquals(user.id, api.getMe().id)
        assertEquals(20, api.getPrekeyCount().count)
    }

    @Test
    fun loginSignsTheChallengeWithTheStoredIdentityOnly() = runTest {
        val repo = repository()
        val user = repo.createAccount()
        assertEquals(user.id, repo.login().id)
        val publicKey = prefs.dilithiumPublicKey
        repo.generateKeys()
        prefs.dilithiumPublicKey = publicKey
        assertEquals(401, status { repo.login() })
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceAndTheCallGoesOn() = runTest {
        val repo = repository(accessTokenTtl = Duration.ofSeconds(3))
        repo.createAccount()
        val (access, refresh) = prefs.accessToken to prefs.refreshToken
        Thread.sleep(3_100)
        assertTrue(repo.checkUsername("alice"))
        assertNotEquals(access, prefs.accessToken)
        assertNotEquals(refresh, prefs.refreshToken)
    }

    @Test
    fun aRefusedRefreshLeavesTheCallerA401() = runTest {
        val repo = repository(accessTokenTtl = Duration.ofSeconds(1))
        repo.createAccount()
        prefs.refreshToken = "revoked"
        Thread.sleep(1_100)
        assertEquals(401, status { repo.checkUsername("alice") })
    }

    @Test
    fun aTakenUsernameIsReportedAndAFreeOneIsSetAndFound() = runTest {
        val repo = repository()
        repo.createAccount()
        repo.updateUsername("alice")
        repo.clearIdentity()
        val bob = repo.createAccount()
        assertFalse(repo.checkUsername("alice"))
        assertEquals(409, status { repo.updateUsername("alice") })
        assertTrue(repo.checkUsername("bob_1"))
        repo.updateUsername("bob_1")
        assertEquals("bob_1", prefs.username)
        assertEquals(bob.id, api.lookupByUsername("bob_1").id)
    }
}
