package io.sybera.qwing.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.di.DatabaseModule
import io.sybera.qwing.stubs.keystore.AndroidKeyStoreStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SelfDestructCleanupTest {
    @Test
    fun removesAnExpiredSelfDestructMessageAndKeepsALiveOne() = runBlocking {
        AndroidKeyStoreStub.install()
        val db = DatabaseModule.provideDatabase(ApplicationProvider.getApplicationContext<Context>())
        val now = System.currentTimeMillis()
        fun timed(id: String, anchoredAt: Long) = MessageEntity(id, "alice", "alice", id, now, false, "READ", "TEXT",
            selfDestructSecs = 60, selfDestructAt = anchoredAt)
        db.messageDao().insert(timed("expired", now - 120_000))
        db.messageDao().insert(timed("live", now))

        val scope = CoroutineScope(Dispatchers.Default)
        SelfDestructCleanup(db).start(scope)
        withTimeout(10_000) { while (db.messageDao().getById("expired") != null) delay(20) }
        scope.cancel()
        assertNotNull(db.messageDao().getById("live"))
        db.close()
    }
}
