/*
 * Runs the whole app under Robolectric against a local QwingServerStub, driving Compose screens by
 * their visible text and checking results in the secure prefs, the database, the window and in
 * other Device instances that act as further users. The server starts once per class before
 * QwingApp exists, and its address reaches the app through a system property. Each test builds its
 * state with signedUp or direct prefs writes, launches MainActivity and polls with until, which
 * moves both the main looper and the Compose clock forward. Services, notifications and started
 * activities are read back from Robolectric's shadows, whose queues each read consumes.
 */
package io.sybera.qwing

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.EntryPointAccessors
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.crypto.PinHasher
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.remote.AddContactRequest
import io.sybera.qwing.data.repository.AccountSealService
import io.sybera.qwing.data.repository.CallRepository
import io.sybera.qwing.data.repository.Device
import io.sybera.qwing.domain.model.CallPhase
import io.sybera.qwing.domain.model.EndReason
import io.sybera.qwing.migration.MigrationBundleService
import io.sybera.qwing.migration.MigrationRepository
import io.sybera.qwing.p2p.IncomingCallActivity
import io.sybera.qwing.p2p.QwingFirebaseMessagingService
import io.sybera.qwing.p2p.SignalingService
import io.sybera.qwing.stubs.server.QwingServerStub
import io.sybera.qwing.stubs.server.UpdateManifest
import io.sybera.qwing.ui.screens.migration.MoveToNewDeviceViewModel_Factory
import io.sybera.qwing.ui.screens.migration.ScanMigrationQRViewModel
import io.sybera.qwing.ui.screens.migration.scan
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.Permission
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config

/** The app started as Android starts it (QwingApp, then MainActivity from an intent), driven through its screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * An empty rule because every test starts MainActivity itself through ActivityScenario, often
     * with its own intent.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<QwingApp>()
    private val prefs = EntryPointAccessors.fromApplication(app, QwingApp.FcmEntryPoint::class.java).securePrefs()
    private val auth get() = EntryPointAccessors.fromApplication(app, QwingApp.NetworkEntryPoint::class.java).authRepository()

    companion object {
        private lateinit var server: QwingServerStub

        /** Before QwingApp is created: its onCreate already builds the network singletons. */
        @BeforeClass @JvmStatic fun startServer() {
            server = QwingServerStub.start()
            // The stub's port is only known once it runs, so the address is handed to the app
            // through this property.
            System.setProperty("qwing.server", "http://127.0.0.1:${server.port}")
        }

        @AfterClass @JvmStatic fun stopServer() {
            System.clearProperty("qwing.server")
            server.stop()
        }
    }

    /**
     * Defaults to the launcher intent, the same one a tap on the app icon sends.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        ActivityScenario.launch<MainActivity>(intent)

    /** Waits until [done] holds, letting the main looper's and the screens' clocks run. */
    private fun until(done: () -> Boolean) = rule.waitUntil(30_000) {
        // Each poll moves both clocks by one second, so delayed work such as timeouts and toasts
        // comes due; waitUntil fails the test if done is still false after 30,000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.mainClock.advanceTimeBy(1_000)
        done()
    }

    private fun shows(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Fails unless exactly one node shows this text, so screens that repeat a label use
     * onAllNodesWithText instead.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun keypad(pin: String) = pin.forEach { click(it.toString()) }

    /**
     * The state check comes first because onActivity cannot reach an activity that is already
     * destroyed.
     */
    private fun finishing(scenario: ActivityScenario<MainActivity>) = scenario.state == Lifecycle.State.DESTROYED ||
        run { var f = false; scenario.onActivity { f = it.isFinishing }; f }

    /** An account of this install, made through the app's own AuthRepository; returns its 24 words. */
    private fun signedUp(pin: String? = null): List<String> {
        lateinit var words: List<String>
        // The words the repository generates are the ones it registers, so the returned list can
        // unlock the account later.
        runTest { words = auth.beginMnemonicRegistration().words.also { auth.completeMnemonicRegistration(it) } }
        // The app-lock PIN as SettingsViewModel.setPin stores it.
        if (pin != null) {
            // A fixed salt keeps the stored hash reproducible for the PIN entered on the lock
            // screen.
            prefs.pinSalt = "0f3c-salt"
            prefs.pinHash = PinHasher.hash(pin, "0f3c-salt")
            prefs.appLockEnabled = true
        }
        return words
    }

    /** Runs [block] with the process's exit ending only the coroutine that asks for it, noting each status in [asked]. */
    private fun exitsNoted(asked: MutableList<Int>, block: () -> Unit) {
        System.setSecurityManager(object : SecurityManager() {
            // Left empty so that only exit is refused; any other permission check passes.
            override fun checkPermission(perm: Permission) {}
            // Every exit request is recorded and then turned into a CancellationException, so the
            // test process keeps running while the code that called exit stops.
            override fun checkExit(status: Int) {
                asked += status
                throw CancellationException("process exit")
            }
        })
        // The manager is removed even when block throws, so no later test runs with exit refused.
        try { block() } finally { System.setSecurityManager(null) }
    }

    @Test
    fun aNewInstallShowsOnboardingAndANewAccountLandsOnTheChatList() {
        launch().use {
            shows("Create New Account"); click("Create New Account")
            shows("No recovery"); click("No recovery")
            click("I UNDERSTAND AND CONTINUE")
            shows("Skip — finish"); click("Skip — finish")
            shows("Chats")
            assertNotNull(prefs.accessToken)
        }
    }

    @Test
    fun aSignUpThatCannotReachTheServerSaysSoAndCanBeTriedAgain() {
        launch().use {
            shows("Create New Account"); click("Create New Account")
            shows("No recovery"); click("No recovery")
            click("I UNDERSTAND AND CONTINUE")
            shows("Skip — finish")
            val port = server.port
            // The stub goes away just before the final step, so only the registration request
            // meets a dead server.
            server.stop()
            try {
                click("Skip — finish")
                until { ShadowToast.getTextOfLatestToast()?.startsWith("Registration failed") == true }
            } finally {
                // Restarted on the same port because the app's address was fixed when the class
                // began; the finally block restores it even if the toast never appears.
                server = QwingServerStub.start(port)
            }
            click("Skip — finish")
            shows("Chats")
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h1600dp")
    fun anAccountWithARecoveryPhraseIsVerifiedWordByWordAndGetsItsProfile() {
        launch().use {
            shows("Create New Account"); click("Create New Account")
            shows("Recovery phrase"); click("Recovery phrase")
            shows("Your recovery phrase")
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].joinToString() }
            // Each word follows its number label in semantics order, e.g. the text after "7." is
            // word 7.
            val words = (1..24).map { texts[texts.indexOf("$it.") + 1] }
            click("I've written them down")
            repeat(3) {
                shows("Step ${it + 1} of 3")
                val position = rule.onAllNodesWithText("Tap word #", substring = true).fetchSemanticsNodes().single()
                    .config[SemanticsProperties.Text].joinToString().substringAfter('#').toInt()
                val right = words[position - 1]
                // On the first step only, a wrong word is tapped: one from the phrase, different
                // from the answer and currently offered, so the error path is checked before going
                // on.
                if (it == 0) {
                    rule.onAllNodesWithText(texts.first { w -> w in words && w != right && rule.onAllNodesWithText(w).fetchSemanticsNodes().isNotEmpty() })
                        .onFirst().performClick()
                    shows("Wrong word — try again.")
                    until { rule.onAllNodesWithText("Wrong word — try again.").fetchSemanticsNodes().isEmpty() }
                }
                // A word that the phrase holds twice may be offered twice; either copy passes.
                rule.onAllNodesWithText(right).onFirst().performClick()
            }
            shows("Set up your profile")
            rule.onNode(hasSetTextAction()).performTextInput("Alice")
            click("Continue")
            shows("Chats")
            assertEquals("Alice", prefs.displayName)
            assertNotNull(prefs.accessToken)
        }
    }

    /** The action of the last intent started for SignalingService since the last look. */
    private fun signalingServiceAction() = generateSequence { shadowOf(app).nextStartedService }
        .lastOrNull { it.component?.className == SignalingService::class.java.name }?.action

    @Test
    fun aCallPushedInTheBackgroundRingsAndIsAnsweredAndASecondIsDeclined() {
        signedUp()
        prefs.notificationPrivacy = false
        val carol = Device("c", "carol")
        // Carol's public key is added as a contact of this account through the app's own API
        // client.
        runBlocking { EntryPointAccessors.fromApplication(app, QwingApp.FcmEntryPoint::class.java).api()
            .addContact(AddContactRequest(carol.prefs.dilithiumPublicKey!!)) }
        // Carol's call side is assembled by hand from her Device's parts, so the test drives her
        // caller role directly.
        val carolCalls = CallRepository(carol.context, carol.webrtc, carol.signaling, carol.messenger, carol.db, carol.prefs,
            CryptoProvider(), carol.api, KeystoreManager())
        carol.signaling.connect()
        val net = EntryPointAccessors.fromApplication(app, QwingApp.NetworkEntryPoint::class.java)
        val me = prefs.userId!!
        /** The app's socket is closed; carol calls, the push comes and its notification opens the incoming-call screen. */
        fun pushedCall(): ActivityScenario<IncomingCallActivity> {
            // With the socket closed, the call can only reach this install through the push below.
            net.signalingSocket().disconnect()
            // The server has to report this user offline before Carol dials, so the call is not
            // started while it still counts as connected.
            until { !runBlocking { carol.api.isOnline(me).online } }
            runBlocking { carolCalls.initiateCall(me, "me", isVideo = false) }
            until { carol.webrtc.e2eeActive.value } // set once the offer is sent
            // The push is delivered straight into a freshly created messaging service, with only
            // its type as data.
            Robolectric.buildService(QwingFirebaseMessagingService::class.java).create().get()
                .onMessageReceived(RemoteMessage.Builder("qwing").addData("type", "incoming_call").build())
            // The wake-up notification is the latest one carrying a full-screen intent; its saved
            // intent is launched directly.
            val wakeUp = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last { it.fullScreenIntent != null }
            return ActivityScenario.launch(shadowOf(wakeUp.fullScreenIntent).savedIntent)
        }
        launch().use { shows("Chats") }
        // In the background: Robolectric lists the app's process as in the foreground until told otherwise.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply { importance = RunningAppProcessInfo.IMPORTANCE_CACHED }))
        pushedCall().use { shows("Incoming voice call"); shows("carol"); click("Answer") }
        // Answering starts MainActivity with auto_answer set; that intent is taken from
        // Robolectric's queue and launched, since a started activity does not run on its own here.
        launch(generateSequence { shadowOf(app).nextStartedActivity }.last { it.getBooleanExtra("auto_answer", false) }).use {
            // Both ends must reach ACTIVE, so the answer has travelled through the server to Carol
            // as well.
            until { listOf(net.callRepository(), carolCalls).all { it.callState.value?.phase == CallPhase.ACTIVE } }
            runBlocking { carolCalls.hangUp() }
            shows("Close"); click("Close") // the ended call dismissed
        }
        pushedCall().use { shows("carol"); click("Decline") }
        // The decline shows up on Carol's side as a call ended with REJECT.
        until { carolCalls.callState.value?.endReason == EndReason.REJECT }
    }

    @Test
    fun darkChosenInSettingsRedrawsTheAppWithoutARestart() {
        signedUp()
        prefs.theme = "light"
        launch().use { scenario ->
            shows("Chats"); rule.onNodeWithContentDescription("Settings").performClick()
            shows("Dark"); click("Dark")
            scenario.onActivity {
                assertEquals("dark", it.currentTheme)
                // Dark theme means light status-bar icons, so the light-status-bars flag must be
                // off.
                assertFalse(WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars)
            }
        }
    }

    @Test
    fun screenshotBlockingKeepsTheWindowSecureUntilSwitchedOff() {
        signedUp()
        prefs.screenshotBlocking = true
        launch().use { scenario ->
            fun secure() = run { var f = 0; scenario.onActivity { f = it.window.attributes.flags and FLAG_SECURE }; f != 0 }
            shows("Chats")
            assertTrue(secure())
            rule.onNodeWithContentDescription("Settings").performClick()
            shows("Screenshot Blocking")
            // Security's switches: App Lock (off, so no biometric row), then Screenshot Blocking.
            rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
            // Polled rather than asserted at once, and the pref is checked afterwards so both the
            // window and the stored setting are seen to change.
            until { !secure() }
            assertFalse(prefs.screenshotBlocking)
        }
    }

    @Test
    fun theAppLockAsksForThePinAtTheStartAndAfterAutoLock() {
        signedUp(pin = "123456")
        launch().use { scenario ->
            shows("Qwing Locked")
            // Any PIN other than the stored one is refused with a message, and the keypad stays
            // usable for the next try.
            keypad("111111"); shows("Wrong PIN")
            keypad("123456"); shows("Chats")
            // Back from the background after longer than the auto-lock grace period.
            scenario.moveToState(Lifecycle.State.CREATED)
            // One second past the auto-lock period, e.g. 31 s when autoLockSeconds is 30.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(prefs.autoLockSeconds + 1L))
            scenario.moveToState(Lifecycle.State.RESUMED)
            shows("Qwing Locked")
        }
    }

    @Test
    fun thePanicPinWipesTheApp() {
        signedUp(pin = "123456")
        // The panic PIN has its own salt and hash next to the normal app-lock PIN.
        prefs.panicPinSalt = "5e1d-salt"
        prefs.panicPinHash = PinHasher.hash("999999", "5e1d-salt")
        launch().use { scenario ->
            shows("Qwing Locked")
            keypad("999999")
            // Waited for together: the account id is cleared and the activity is finishing or
            // gone.
            until { prefs.userId == null && finishing(scenario) }
            assertNull(prefs.dilithiumPublicKey)
            // Both the key material in prefs and the database file must be gone after the wipe.
            assertFalse(app.getDatabasePath("qwing.db").exists())
        }
    }

    @Test
    fun aSealedAccountOpensWithItsPinOrItsPhrase() {
        val words = signedUp(pin = "2468")
        // Sealed with the same PIN as the app lock, which the unlock screen below then accepts.
        val seal = AccountSealService(app, prefs, KeystoreManager())
        assertEquals(AccountSealService.SealOutcome.OK, seal.seal("2468"))
        // Unlocked, the app starts itself afresh: its launcher activity in a new task, then the process ends.
        val exits = mutableListOf<Int>()
        exitsNoted(exits) {
            launch().use {
                shows("Welcome back")
                keypad("135790"); shows("Wrong PIN")
                keypad("2468"); click("Unlock with PIN")
                // The unlock ends in a process exit, which exitsNoted records instead of letting
                // it happen; exactly one exit with status 0 is expected.
                until { exits.isNotEmpty() }
            }
        }
        assertEquals(listOf(0), exits)
        assertFalse(prefs.sealed)
        // The restart is the launcher activity started before the exit, read from Robolectric's
        // queue.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        assertEquals(AccountSealService.SealOutcome.OK, seal.seal("2468"))
        // The same list is reused, so this second unlock counts as done when a second status
        // arrives.
        exitsNoted(exits) {
            launch().use {
                shows("Forgot PIN"); click("Forgot PIN")
                // All 24 words go into the text field separated by single spaces.
                rule.onNode(hasSetTextAction()).performTextInput(words.joinToString(" "))
                click("Unlock")
                until { exits.size == 2 }
            }
        }
        assertFalse(prefs.sealed)
    }

    @Test
    fun anAccountWithoutAPinLogsOutFromSettingsAndTheSignalingServiceRunsUntilThen() {
        signedUp()
        launch().use {
            shows("Chats")
            // Reaching the chat list starts the signaling service; the helper reads the newest
            // action sent to it.
            assertEquals("io.sybera.qwing.action.START_SIGNALING", signalingServiceAction())
            rule.onNodeWithContentDescription("Settings").performClick()
            shows("Log out"); rule.onNodeWithText("Log out").performScrollTo().performClick()
            // The dialog's confirm button repeats the label, so the last match is taken.
            shows("Log out?"); rule.onAllNodesWithText("Log out").onLast().performClick()
            // Without a PIN the account cannot be sealed, and a second confirmation is asked for.
            shows("No PIN is set, so your account can't be sealed. You will have to log in again.")
            rule.onAllNodesWithText("Log out").onLast().performClick()
            shows("Log In")
            // STOP_SIGNALING must be the latest action, and the access token is cleared while the
            // identity key stays.
            assertEquals("io.sybera.qwing.action.STOP_SIGNALING", signalingServiceAction())
            assertNull(prefs.accessToken)
            assertNotNull(prefs.dilithiumPublicKey)
        }
    }

    @Test
    fun aLoggedOutAccountLogsInAgainAsTheSameUser() {
        signedUp()
        val id = prefs.userId
        runTest { auth.logout() }
        launch().use {
            shows("Log In"); click("Log In")
            shows("Chats")
            // The same user id shows the login reused the existing account rather than creating
            // one.
            assertEquals(id, prefs.userId)
        }
    }

    /** An old install (its own app data) reads the one key QR this install shows; this install reads its frames back. */
    @Test
    fun migrateFromWhisperXShowsOneKeyQrAndImportsTheOldInstallsAccount() {
        val old = Device("o", "olduser")
        val bundles = MigrationBundleService()
        // The old install's sending side is built from its own repositories, outside the activity
        // under test.
        val sender = MoveToNewDeviceViewModel_Factory.newInstance(
            MigrationRepository(old.auth, old.prefs, KeystoreManager(), old.db, bundles), bundles)
        launch().use { scenario ->
            shows("Migrate from WhisperX"); click("Migrate from WhisperX")
            until { rule.onAllNodesWithContentDescription("Your device's migration key QR").fetchSemanticsNodes().isNotEmpty() }
            lateinit var receiver: ScanMigrationQRViewModel
            // Taken from the activity's ViewModelProvider, so it is the same view model the scan
            // screen uses.
            scenario.onActivity { receiver = ViewModelProvider(it)[ScanMigrationQRViewModel::class.java] }
            // The key QR must consist of exactly one frame, which the old install reads.
            sender.onPubkeyFrame(scan(receiver.pubkeyFrames.single()))
            // The old install produces its frames only after it has read the key.
            until { sender.frames.isNotEmpty() }
            click("I'm ready on this phone")
            // Every frame is fed in order, as a camera reading them one after another would.
            sender.frames.forEach { receiver.onFrameDetected(scan(it)) }
            shows("Chats")
            assertEquals(old.id, prefs.userId)
        }
    }

    @Test
    fun deepLinksAddAContactAndOpenAGroupJoin() {
        signedUp()
        val bob = Device("b", "bob")
        // A qwing: link carrying Bob's invite hash opens his profile.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("qwing:${bob.inviteHash}"), app, MainActivity::class.java)).use { scenario ->
            shows("@bob"); click("Add Contact")
            lateinit var db: QwingDatabase
            // The database is taken from the activity itself, so the row is looked up where the
            // app writes it.
            scenario.onActivity { db = it.dbLazy.get() }
            until { runBlocking { db.contactDao().getById(bob.id) } != null }
        }
        val link = runBlocking { bob.messenger.generateGroupInviteLink(bob.messenger.createGroup("Climbers", emptyList()).groupId) }
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java)).use {
            shows("Join «Climbers»?")
        }
    }

    /** Answers the app's request to the system camera for [action]: [content] written to its output Uri, or cancelled when null. */
    private fun capture(scenario: ActivityScenario<MainActivity>, action: String, content: ByteArray?) = scenario.onActivity { activity ->
        val shadow = shadowOf(activity)
        // Earlier for-result requests are skipped and lost from the queue until one with this
        // action turns up.
        val request = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == action }.intent
        // The bytes go to the Uri the app put in EXTRA_OUTPUT, where a camera app writes its
        // capture.
        content?.let { bytes -> app.contentResolver.openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use { it.write(bytes) } }
        // The result carries no data intent, so the app has to read the capture from its own
        // output Uri.
        shadow.receiveResult(request, if (content == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, null)
    }

    @Test
    fun aPhotoAndAVideoFromTheCameraAreSentInAChatAndACancelledCaptureSendsNothing() {
        signedUp()
        val dave = Device("d", "dave")
        // A 64x48 solid blue JPEG, whose size the receiving side must still see unchanged.
        val photo = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // 3,000 bytes counting up and wrapping at 256, so any change in transit shows in the byte
        // comparison.
        val video = ByteArray(3_000) { it.toByte() }
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("qwing:${dave.inviteHash}"), app, MainActivity::class.java)).use { scenario ->
            shows("@dave"); click("Add Contact")
            until { rule.onAllNodesWithContentDescription("Attach").fetchSemanticsNodes().isNotEmpty() }
            // The first capture is cancelled and the second returns the photo; only the photo and
            // the video should arrive.
            for (content in listOf(null, photo)) {
                rule.onNodeWithContentDescription("Attach").performClick()
                shows("Camera"); click("Camera")
                capture(scenario, MediaStore.ACTION_IMAGE_CAPTURE, content)
            }
            rule.onNodeWithContentDescription("Video record").performClick()
            capture(scenario, MediaStore.ACTION_VIDEO_CAPTURE, video)
            val received = { runBlocking { dave.messenger.getMessages(prefs.userId!!).first() } }
            // Dave fetches on every poll until exactly two messages are stored, which also checks
            // that the cancelled capture sent nothing.
            until { runBlocking { dave.messenger.fetchPendingMessages() }; received().size == 2 }
            // What Dave downloads and decrypts from each message.
            val got = received().associate { it.fileMime to File(runBlocking { dave.vault.downloadSharedMedia(it.fileId!!, it.fileKey!!) }.path!!) }
            val image = BitmapFactory.decodeFile(got.getValue("image/jpeg").path)
            assertEquals(listOf(64, 48), listOf(image.width, image.height))
            // JPEG is lossy, so the centre pixel only has to be near pure blue.
            assertTrue(Color.blue(image.getPixel(32, 24)) > 240 && Color.red(image.getPixel(32, 24)) < 16)
            assertTrue(got.getValue("video/mp4").readBytes().contentEquals(video))
        }
    }

    @Test
    fun aNewerVersionOnTheServerShowsTheUpdateDialog() {
        // One version code above this build, so the checker treats it as newer; the finally block
        // clears it for later tests.
        server.updateManifest = UpdateManifest(BuildConfig.VERSION_CODE + 1, "1.0.1", "https://example.invalid/qwing.apk", "Fixes")
        try {
            launch().use {
                shows("Update available")
                assertTrue(rule.onAllNodesWithText("Version 1.0.1 is available.", substring = true).fetchSemanticsNodes().isNotEmpty())
            }
        } finally {
            server.updateManifest = null
        }
    }
}
