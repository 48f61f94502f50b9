package io.sybera.qwing.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.crypto.PinHasher
import io.sybera.qwing.data.local.entity.ConversationEntity
import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.data.repository.AccountSealService
import io.sybera.qwing.di.DatabaseModule
import io.sybera.qwing.stubs.keystore.AndroidKeyStoreStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QwingDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var db: QwingDatabase

    @Before fun open() {
        AndroidKeyStoreStub.install()
        db = DatabaseModule.provideDatabase(context)
    }

    @After fun close() = db.close()

    private fun msg(id: String, contactId: String, at: Long) =
        MessageEntity(id, contactId, contactId, "text $id", at, false, "DELIVERED", "TEXT")

    @Test
    fun conversationsAndMessagesReadBackInQueryOrder() = runBlocking {
        db.conversationDao().upsert(ConversationEntity("alice", "Alice", "hi", 1_000L))
        db.conversationDao().upsert(ConversationEntity("bob", "Bob", "yo", 2_000L))
        listOf(msg("m1", "alice", 10L), msg("m3", "alice", 30L), msg("m2", "alice", 20L), msg("b1", "bob", 15L))
            .forEach { db.messageDao().insert(it) }

        assertEquals(listOf("bob", "alice"), db.conversationDao().getAll().first().map { it.contactId })
        assertEquals(listOf("m1", "m2", "m3"), db.messageDao().getMessages("alice").first().map { it.id })
        assertEquals(listOf("m2", "m3"), db.messageDao().getRecentMessages("alice", 2).map { it.id })
        assertEquals(listOf("m3", "m2", "m1"), db.messageDao().search("alice", "text").map { it.id })
    }

    @Test
    fun sealingTakesTheDeviceDbKeyAwayAndUnlockingRestoresIt() {
        val key = DatabaseModule.readDeviceDbKey(context)!!
        val prefs = SecurePrefs(context).apply { pinSalt = "salt"; pinHash = PinHasher.hash("1234", "salt") }
        val seal = AccountSealService(context, prefs, KeystoreManager())

        assertEquals(AccountSealService.SealOutcome.OK, seal.seal("1234"))
        assertNull(DatabaseModule.readDeviceDbKey(context))
        assertEquals(AccountSealService.UnlockOutcome.OK, seal.unlockWithPin("1234"))
        assertArrayEquals(key, DatabaseModule.readDeviceDbKey(context))
    }
}
