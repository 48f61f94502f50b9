/*
 * Checks the file vault end to end. An upload is listed with its name and type, downloads to
 * identical bytes and disappears when deleted. Files uploaded under a recovery-phrase account
 * still download intact after the identity, the preferences and the keystore vault alias are wiped
 * and the account is restored from its words.
 */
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
        // Keys are generated and the account is logged in before the vault is built on the same
        // prefs and api.
        authRepository(prefs, api).run { generateKeys(); login() }
        val vault = VaultRepository(api, crypto, prefs, KeystoreManager(), context)

        val bytes = Random.nextBytes(100_000)
        val source = File(context.filesDir, "report.pdf").apply { writeBytes(bytes) }
        val uploaded = vault.uploadFile(Uri.fromFile(source), "report.pdf")

        val listed = vault.loadFiles().single()
        // The listed type "pdf" matches the extension of the uploaded name.
        assertEquals(listOf(uploaded.id, "report.pdf", "pdf"), listOf(listed.id, listed.name, listed.type))
        // downloadFile returns a Uri whose file path is read back and compared byte for byte.
        assertArrayEquals(bytes, File(vault.downloadFile(listed.id, listed.name).path!!).readBytes())
        vault.deleteFile(listed.id)
        assertEquals(emptyList<Any>(), vault.loadFiles())
    }

    @Test
    fun aKeyMadeFromTheRecoveryPhraseOpensTheSameVaultAfterARestoreOnANewInstall() = runTest {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = SecurePrefs(context)
        val api = qwingApi(prefs)
        val auth = authRepository(prefs, api)
        val words = auth.beginMnemonicRegistration().words.also { auth.completeMnemonicRegistration(it) }
        // Bytes are kept as lists so map equality compares contents; arrays would compare by
        // identity.
        val files = listOf("a.txt", "b.bin").associateWith { Random.nextBytes(10_000).toList() }
        val vault = VaultRepository(api, CryptoProvider(), prefs, KeystoreManager(), context)
        files.forEach { (name, bytes) -> vault.uploadFile(Uri.fromFile(File(context.filesDir, name).apply { writeBytes(bytes.toByteArray()) }), name) }
        suspend fun downloaded(v: VaultRepository) = v.loadFiles().associate { it.name to File(v.downloadFile(it.id, it.name).path!!).readBytes().toList() }
        assertEquals(files, downloaded(vault))

        // A new install: no preferences and no vault key; the same words restore the account.
        auth.clearIdentity()
        // Besides clearIdentity, the keystore alias is deleted, so the vault cannot open with a
        // key left over from before.
        KeystoreManager().deleteAlias("qwing_vault_master_wrap")
        auth.loginFromMnemonic(words)
        // A fresh VaultRepository built after the restore must download the same names and bytes.
        assertEquals(files, downloaded(VaultRepository(api, CryptoProvider(), prefs, KeystoreManager(), context)))
    }
}
