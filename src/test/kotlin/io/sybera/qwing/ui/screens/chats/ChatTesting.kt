package io.sybera.qwing.ui.screens.chats

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.ext.junit.rules.ActivityScenarioRule
import io.sybera.qwing.data.remote.AuthInterceptor
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.data.repository.Device
import io.sybera.qwing.di.NetworkModule
import io.sybera.qwing.ui.theme.QwingTheme
import io.sybera.qwing.ui.viewModelOwner
import io.sybera.qwing.util.MediaCompressor
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

typealias ChatRule = AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>

/** A signalling socket of this device's own (the device keeps the one it messages with to itself). */
fun Device.signaling() = AuthInterceptor(prefs).let { SignalingSocket(NetworkModule.provideOkHttpClient(it), it, NetworkModule.provideGson()) }

/** The chat view model for the conversation [conversationId], as Hilt builds it for the chat route. */
fun Device.chat(conversationId: String, openSearch: Boolean = false): ChatViewModel = ChatViewModel_Factory.newInstance(
    SavedStateHandle(mapOf("contactId" to conversationId, "openSearch" to openSearch)), context, messenger, vault,
    db.conversationDao(), contacts, api, signaling(), MediaCompressor(context), prefs,
)

/** Shows [content] with [viewModels] as the ones its hiltViewModel() calls find. */
fun ChatRule.show(vararg viewModels: ViewModel, content: @Composable () -> Unit) = setContent {
    CompositionLocalProvider(LocalViewModelStoreOwner provides viewModelOwner(*viewModels)) { QwingTheme(darkTheme = true) { content() } }
}

/**
 * Waits until a node matching [matcher] shows (or, with [gone], no longer shows), letting the main
 * looper's clock run: the chat polls every 3 s and sends retry after delays.
 */
fun ChatRule.waitFor(matcher: SemanticsMatcher, gone: Boolean = false) = waitUntil(30_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    onAllNodes(matcher).fetchSemanticsNodes().isEmpty() == gone
}

/** Fetches [device]'s pending messages until [done] holds, running the screen's main looper in between. */
fun ChatRule.fetchUntil(device: Device, done: () -> Boolean) = waitUntil(30_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    runBlocking { device.messenger.fetchPendingMessages() }
    done()
}
