/*
 * Drives VaultScreen with a VaultViewModel over one Device's vault, under createAndroidComposeRule
 * so that the activity's Robolectric shadow can catch the activities the screen starts. upload()
 * clicks Upload, takes the document-picker intent that was started for a result, answers it with a
 * file Uri through the shadow, and waits for the file's name to appear. The test uploads a
 * 50,000-byte PDF and a 1,000-byte PNG, filters by Images and back to All, downloads the PDF and
 * compares the viewer intent's content byte for byte, then deletes it and checks the vault's own
 * list.
 */
package io.sybera.qwing.ui.screens.vault

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import io.sybera.qwing.data.repository.Device
import io.sybera.qwing.data.repository.ServerStandIn
import io.sybera.qwing.ui.componentActivityRegistered
import io.sybera.qwing.ui.pumpUntil
import io.sybera.qwing.ui.theme.QwingTheme
import io.sybera.qwing.ui.viewModelOwner
import java.io.File
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class VaultScreenTest {
    @get:Rule(order = 0) val registered = componentActivityRegistered()
    /**
     * The Android compose rule exposes rule.activity, which shadowOf, filesDir and contentResolver
     * below all need.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule(order = 2) val server = ServerStandIn()

    private fun waitUntil(done: () -> Boolean) = rule.pumpUntil(Duration.ofMillis(100), done)

    /**
     * True when at least one node shows exactly this text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Picks [file] in the document picker that the Upload button opens. */
    private fun upload(file: File) {
        rule.onNodeWithContentDescription("Upload").performClick()
        val activity = shadowOf(rule.activity)
        // Robolectric also queues a started-for-result intent among plain started activities;
        // taking it from there keeps the later wait for the viewer intent from returning the
        // picker.
        val picker = activity.nextStartedActivityForResult.intent.also { activity.nextStartedActivity }
        // Delivering RESULT_OK with a file Uri stands for the user picking that file in the
        // picker.
        activity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitUntil { shown(file.name) }
    }

    @Test
    fun uploadsFiltersDownloadsAndDeletesVaultFiles() {
        val device = Device("v", "vera")
        rule.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides viewModelOwner(VaultViewModel(device.vault))) {
                QwingTheme(darkTheme = true) { VaultScreen(onSettingsClick = {}) }
            }
        }
        // Random content makes the byte comparison after download meaningful.
        val bytes = Random.nextBytes(50_000)
        upload(File(rule.activity.filesDir, "report.pdf").apply { writeBytes(bytes) })
        upload(File(rule.activity.filesDir, "photo.png").apply { writeBytes(Random.nextBytes(1_000)) })

        rule.onNodeWithText("Images").performClick()
        // The Images filter must hide the PDF while the PNG stays listed.
        waitUntil { !shown("report.pdf") }
        rule.onNodeWithText("photo.png").assertExists()
        rule.onNodeWithText("All").performClick()
        waitUntil { shown("report.pdf") }

        rule.onNodeWithContentDescription("Download report.pdf").performClick()
        lateinit var opened: Intent
        // Polls the shadow's queue of started activities, keeping the first intent that appears.
        waitUntil { shadowOf(rule.activity).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The viewer intent's data Uri must open to exactly the bytes that were uploaded.
        assertArrayEquals(bytes, rule.activity.contentResolver.openInputStream(opened.data!!)!!.readBytes())

        rule.onNodeWithContentDescription("Delete report.pdf").performClick()
        // The first click asks for confirmation; this click is the dialog's Delete.
        rule.onNodeWithText("Delete").performClick()
        waitUntil { !shown("report.pdf") }
        // The check reads the vault directly, not the screen, so the deletion must have reached
        // storage.
        assertEquals(listOf("photo.png"), runBlocking { device.vault.loadFiles().map { it.name } })
    }
}
