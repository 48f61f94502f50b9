package io.sybera.qwing.data.repository

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.data.local.SecurePrefs
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultRepositoryTest {
    @get:Rule val server = ServerStandIn()

    @Test
    fun aFileIsUploadedListedDownloadedToTheSameBytesAndDeleted() = runTest {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = SecurePrefs(context)
        val api = qwingApi(prefs)
        val crypto = CryptoProvider()
        authRepository(prefs, api).run { generateKeys(); login() }
        val vault = VaultRepository(api, crypto, prefs, KeystoreManager(), context)

        val bytes = Random.nextBytes(100_000)
        val source = File(context.filesDir, "report.pdf").apply { writeBytes(bytes) }
        val uploaded = vault.uploadFile(Uri.fromFile(source), "report.pdf")

        val listed = vault.loadFiles().single()
        assertEquals(listOf(uploaded.id, "report.pdf", "pdf"), listOf(listed.id, listed.name, listed.type))
        assertArrayEquals(bytes, File(vault.downloadFile(listed.id, listed.name).path!!).readBytes())
        vault.deleteFile(listed.id)
        assertEquals(emptyList<Any>(), vault.loadFiles())
    }
}
