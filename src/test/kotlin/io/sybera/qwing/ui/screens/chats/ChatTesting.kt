package io.sybera.qwing.ui.screens.chats

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.ext.junit.rules.ActivityScenarioRule
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.data.repository.CallRepository
import io.sybera.qwing.data.repository.Device
import io.sybera.qwing.p2p.DecoyTrafficManager
import io.sybera.qwing.ui.pumpUntil
import io.sybera.qwing.ui.theme.QwingTheme
import io.sybera.qwing.ui.viewModelOwner
import io.sybera.qwing.util.MediaCompressor
import kotlinx.coroutines.runBlocking

typealias ChatRule = AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>

/** The chat view model for the conversation [conversationId], as Hilt builds it for the chat route. */
fun Device.chat(conversationId: String, openSearch: Boolean = false): ChatViewModel = ChatViewModel_Factory.newInstance(
    SavedStateHandle(mapOf("contactId" to conversationId, "openSearch" to openSearch)), context, messenger, vault,
    db.conversationDao(), contacts, api, signaling, MediaCompressor(context), prefs,
)

/** The chat list's view model, as Hilt builds it for the chat list and archived chats. */
fun Device.chatList(): ChatListViewModel = ChatListViewModel_Factory.newInstance(messenger, signaling, prefs,
    DecoyTrafficManager(prefs, api), p2p, CallRepository(context, webrtc, signaling, messenger, db, prefs, CryptoProvider(), api, KeystoreManager()))

/** Shows [content] with [viewModels] as the ones its hiltViewModel() calls find. */
fun ChatRule.show(vararg viewModels: ViewModel, content: @Composable () -> Unit) = setContent {
    CompositionLocalProvider(LocalViewModelStoreOwner provides viewModelOwner(*viewModels)) { QwingTheme(darkTheme = true) { content() } }
}

/**
 * Waits until a node matching [matcher] shows (or, with [gone], no longer shows), the main looper's
 * clock running meanwhile: the chat polls every 3 s and sends retry after delays.
 */
fun ChatRule.waitFor(matcher: SemanticsMatcher, gone: Boolean = false) =
    pumpUntil { onAllNodes(matcher).fetchSemanticsNodes().isEmpty() == gone }

/** Fetches [device]'s pending messages until [done] holds, running the screen's main looper in between. */
fun ChatRule.fetchUntil(device: Device, done: () -> Boolean) =
    pumpUntil { runBlocking { device.messenger.fetchPendingMessages() }; done() }
