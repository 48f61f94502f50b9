package io.sybera.qwing.migration

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.repository.ServerStandIn
import io.sybera.qwing.data.repository.authRepository
import io.sybera.qwing.di.DatabaseModule
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationRepositoryTest {
    @get:Rule val server = ServerStandIn()

    /**
     * One Robolectric app stands for both devices: the old device's data is exported, then wiped
     * as MainActivity's emergency wipe does (database, prefs, keystore aliases), and the same app
     * data directory, now empty, is the new device that imports the frames.
     */
    @Test
    fun anAccountMovesToANewDeviceThroughQrFramesWithItsContacts() = runTest {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = SecurePrefs(context)
        val crypto = CryptoProvider()
        val auth = authRepository(prefs)
        val bundles = MigrationBundleService()

        // Old device: an account with one contact and its session.
        auth.generateKeys()
        val me = auth.login()
        val oldDb = DatabaseModule.provideDatabase(context)
        val profileKey = ByteArray(32) { it.toByte() }
        oldDb.contactDao().insert(ContactEntity("bob", "b0b".repeat(10), 1L, profileKey = profileKey))
        prefs.setSessionData("bob", """{"version":5}""")

        // New device: its ephemeral key, as ScanMigrationQRViewModel makes it.
        val newDeviceKey = crypto.generateMlKemKeyPair()
        @OptIn(ExperimentalStdlibApi::class)
        val frames = MigrationRepository(auth, prefs, KeystoreManager(), oldDb, bundles)
            .exportBundleAsQRFrames(newDeviceKey.publicKey.hexToByteArray())

        oldDb.close()
        context.deleteDatabase("qwing.db")
        DatabaseModule.deleteDeviceDbKey(context)
        prefs.clearAll()
        KeystoreManager().deleteAlias("qwing_identity_key_wrap")
        val newDb = DatabaseModule.provideDatabase(context)
        assertNull(newDb.contactDao().getById("bob"))

        val collector = bundles.newCollector()
        frames.forEach { collector.add(it) }
        val user = MigrationRepository(auth, prefs, KeystoreManager(), newDb, bundles)
            .importFromBundle(collector.assembled!!, newDeviceKey.secretKey)

        assertEquals(me.id, user.id)
        assertEquals(me.publicKey, prefs.dilithiumPublicKey)
        assertEquals("""{"version":5}""", prefs.getSessionData("bob"))
        val bob = newDb.contactDao().getById("bob")!!
        assertEquals("b0b".repeat(10), bob.publicKey)
        assertArrayEquals(profileKey, bob.profileKey)
        newDb.close()
    }
}
