/*
 * Runs the whole move-to-new-device flow inside one Compose tree, with the old phone's screen and
 * the new phone's screen side by side. The sending view model is built over alice's auth, prefs
 * and database. The receiving one is built over the app's own SecurePrefs and database, and both
 * share a single MigrationBundleService. Data crosses between them only as QR bitmaps: scan()
 * turns each bitmap into the bytes the camera decoder would produce, and the test hands those
 * bytes to the other side's view model by hand. The receiver's public-key frames go to the sender
 * first; only after the sender shows numbered frames and the ready button is pressed are the
 * sender's frames fed to the receiver. Success means the new prefs carry alice's identity.
 */
package io.sybera.qwing.ui.screens.migration

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.RGBLuminanceSource
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.repository.authRepository
import io.sybera.qwing.data.repository.twoDevices
import io.sybera.qwing.di.DatabaseModule
import io.sybera.qwing.migration.MigrationBundleService
import io.sybera.qwing.migration.MigrationRepository
import io.sybera.qwing.ui.componentActivityRegistered
import io.sybera.qwing.ui.pumpUntil
import io.sybera.qwing.ui.theme.QwingTheme
import io.sybera.qwing.ui.viewModelOwner
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** What a camera pointed at [qr] reads, through the decoder CameraQrPreview uses. */
fun scan(qr: Bitmap): ByteArray {
    // getPixels fills the array row after row, with a stride equal to the width, so a 300×300
    // bitmap gives 90,000 ARGB ints in the layout RGBLuminanceSource reads.
    val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
    // The !! makes the test fail at this point when decodeQrFrame finds no code in the frame,
    // instead of passing null on.
    return decodeQrFrame(RGBLuminanceSource(qr.width, qr.height, pixels))!!
}

/**
 * The 900dp-wide configured screen gives each of the two weight-1 boxes half of the width for its
 * screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h900dp")
class MoveToNewDeviceTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so what it sets up is in place before
     * createComposeRule starts its host activity.
     */
    @get:Rule(order = 0) val registered = componentActivityRegistered()
    @get:Rule(order = 1) val rule = createComposeRule()

    private fun until(done: () -> Boolean) = rule.pumpUntil(Duration.ofMillis(200), done)

    /**
     * The old phone (alice's app data) and a new phone (this app's own, empty data) side by side:
     * each scans the QR codes the other shows.
     */
    @Test
    fun theOldPhoneShowsTheAccountAsQrFramesThatTheNewPhoneImports() = twoDevices { alice, _ ->
        val bundles = MigrationBundleService()
        // This repository reads alice's data, so the frames the sender produces describe her
        // account.
        val sender = MoveToNewDeviceViewModel_Factory.newInstance(
            MigrationRepository(alice.auth, alice.prefs, KeystoreManager(), alice.db, bundles), bundles)
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The receiver writes into this app's own SecurePrefs, which the last two assertions read
        // back.
        val prefs = SecurePrefs(context)
        val auth = authRepository(prefs)
        val receiver = ScanMigrationQRViewModel_Factory.newInstance(
            bundles, MigrationRepository(auth, prefs, KeystoreManager(), DatabaseModule.provideDatabase(context), bundles), CryptoProvider())
        var imported = false
        rule.setContent {
            // Both view models come from one store owner, so each screen's view-model lookup gets
            // the instance the test drives directly.
            CompositionLocalProvider(LocalViewModelStoreOwner provides viewModelOwner(sender, receiver)) {
                QwingTheme(darkTheme = true) {
                    Row {
                        Box(Modifier.weight(1f)) { MoveToNewDeviceScreen(onBack = {}) }
                        Box(Modifier.weight(1f)) { ScanMigrationQRScreen(onCancel = {}, onComplete = { imported = true }) }
                    }
                }
            }
        }

        // The old phone names the new phone's welcome option.
        rule.onNodeWithText("choose “Migrate from WhisperX”", substring = true).assertExists()
        // The receiver's key frames are produced asynchronously, so the test waits for at least
        // one before scanning them into the sender.
        until { receiver.pubkeyFrames.isNotEmpty() }
        receiver.pubkeyFrames.forEach { sender.onPubkeyFrame(scan(it)) }
        // The test waits for the "Frame 1 / " label as its sign that the sender has taken the key
        // and started showing frames.
        until { rule.onAllNodesWithText("Frame 1 / ", substring = true).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("I'm ready on this phone").performClick()
        // Each sender frame is fed in list order, each one through the same decoder that a camera
        // frame would pass through.
        sender.frames.forEach { receiver.onFrameDetected(scan(it)) }
        until { imported }
        // The import is checked by identity: the user id and the Dilithium public key must both
        // equal alice's.
        assertEquals(alice.id, prefs.userId)
        assertEquals(alice.prefs.dilithiumPublicKey, prefs.dilithiumPublicKey)
    }
}
