package io.sybera.qwing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.sybera.qwing.stubs.server.QwingServerStub
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the server stand-in, then the app as Android starts it, QwingApp from the
 * manifest and MainActivity from the launcher intent; what the first screen shows goes to
 * target/first-screen.txt (its visible text) and target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class QwingStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)).use {
            compose.mainClock.advanceTimeBy(2_000) // the screen's own intro: delays and animations
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
            File("target/first-screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
            it.onActivity { activity ->
                val view = activity.window.decorView
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(shot))
                File("target/first-screen.png").outputStream().use { out -> shot.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
            println(texts.joinToString("\n", "First screen:\n"))
        }
    }

    companion object {
        private lateinit var server: QwingServerStub

        @BeforeClass @JvmStatic fun startServer() {
            server = QwingServerStub.start()
            System.setProperty("qwing.server", "http://127.0.0.1:${server.port}")
        }

        @AfterClass @JvmStatic fun stopServer() {
            System.clearProperty("qwing.server")
            server.stop()
        }
    }
}
