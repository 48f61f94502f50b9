package io.sybera.qwing.data.repository

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.crypto.MnemonicService
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.AuthInterceptor
import io.sybera.qwing.di.NetworkModule
import io.sybera.qwing.stubs.keystore.AndroidKeyStoreStub
import io.sybera.qwing.stubs.server.QwingServerStub
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VaultRepositoryTest {
    private val server = QwingServerStub.start()

    @After fun stop() {
        System.clearProperty("qwing.server")
        server.stop()
    }

    @Test
    fun aFileIsUploadedListedDownloadedToTheSameBytesAndDeleted() = runTest {
        AndroidKeyStoreStub.install()
        System.setProperty("qwing.server", "http://127.0.0.1:${server.port}")
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = SecurePrefs(context)
        val api = NetworkModule.provideQwingApi(NetworkModule.provideRetrofit(
            NetworkModule.provideOkHttpClient(AuthInterceptor(prefs)), NetworkModule.provideGson()))
        val crypto = CryptoProvider()
        AuthRepository(api, crypto, prefs, KeystoreManager(), MnemonicService()).run { generateKeys(); login() }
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
