/*
 * Renders alice's add-contact screen with real pixels, captures the window as a bitmap and decodes
 * the QR code in it with the same decoder the scanners use. The decoded bytes must equal the
 * qwing: prefix followed by alice's invite hash, so the code on screen can actually be read back,
 * not just that a node exists.
 */
package io.sybera.qwing.ui.screens.contacts

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import io.sybera.qwing.data.repository.Device
import io.sybera.qwing.data.repository.ServerStandIn
import io.sybera.qwing.ui.componentActivityRegistered
import io.sybera.qwing.ui.screens.migration.scan
import io.sybera.qwing.ui.theme.QwingTheme
import io.sybera.qwing.ui.viewModelOwner
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Drawn in native graphics, so in a JVM of its own (pom.xml): Robolectric's native runtime and the crypto library load once per JVM. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AddContactQrScreenshotTest {
    /**
     * The outermost rule, so the server is up before the activity starts and the device below is
     * created.
     */
    @get:Rule(order = 0) val server = ServerStandIn()
    @get:Rule(order = 1) val registered = componentActivityRegistered()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun theQidQrDrawnOnTheScreenReadsBackAsQwingAndTheHash() {
        // A single device, made inside the test rather than through twoDevices.
        val alice = Device("a", "alice")
        rule.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides viewModelOwner(ContactsViewModel_Factory.newInstance(alice.contacts, alice.messenger))) {
                // No scanned or pasted payload, so the screen shows alice's own code.
                QwingTheme(darkTheme = true) { AddContactScreen({}, {}, null, null, onNavigateToChat = {}) }
            }
        }
        // The screen as a camera sees it, read through the scanners' decoder.
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // Draws the whole window into a bitmap of the same size, the picture a camera would see.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // The decoder returns bytes, turned into a string for comparison.
        assertEquals("qwing:" + alice.inviteHash, String(scan(shot)))
    }
}
