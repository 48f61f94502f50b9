package io.sybera.qwing.data.repository

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.crypto.MnemonicService
import io.sybera.qwing.crypto.SessionManager
import io.sybera.qwing.data.local.OfflineQueue
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.AuthInterceptor
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.di.DatabaseModule
import io.sybera.qwing.di.NetworkModule
import io.sybera.qwing.p2p.P2PMessagingManager
import io.sybera.qwing.p2p.WebRTCManager
import io.sybera.qwing.stubs.server.QwingServerStub
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.withTimeout
import org.junit.rules.ExternalResource

/**
 * One device's own app data inside the test's single Robolectric context: its preferences,
 * database, files and cache go under names prefixed with [tag].
 */
private class DeviceContext(base: Context, private val tag: String) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("$tag.$name", mode)
    override fun getDatabasePath(name: String): File = super.getDatabasePath("$tag.$name")
    override fun getFilesDir(): File = File(super.getFilesDir(), tag).apply { mkdirs() }
    override fun getCacheDir(): File = File(super.getCacheDir(), tag).apply { mkdirs() }
}

/**
 * One account on its own device, joined as the app's DI joins it, registered and logged in on the
 * server stand-in under [username]. The keystore stand-in is one per process, so the devices share
 * its wrapping keys; everything they wrap stays in each device's own preferences.
 */
class Device(tag: String, username: String) {
    val context: Context = DeviceContext(ApplicationProvider.getApplicationContext(), tag)
    val prefs = SecurePrefs(context)
    val db = DatabaseModule.provideDatabase(context)
    private val crypto = CryptoProvider()
    private val authInterceptor = AuthInterceptor(prefs)
    private val client = NetworkModule.provideOkHttpClient(authInterceptor)
    val api = NetworkModule.provideQwingApi(NetworkModule.provideRetrofit(client, NetworkModule.provideGson()))
    val auth = AuthRepository(api, crypto, prefs, KeystoreManager(), MnemonicService())
    private val sessions = SessionManager(prefs)
    val contacts = ContactRepository(api, db, crypto, prefs, sessions)
    val vault = VaultRepository(api, crypto, prefs, KeystoreManager(), context)
    val signaling = SignalingSocket(client, authInterceptor, NetworkModule.provideGson())
    val webrtc = WebRTCManager(context, signaling, api, prefs)
    val p2p = P2PMessagingManager(webrtc, signaling, prefs)
    val messenger: MessengerRepository

    init {
        messenger = MessengerRepository(api, crypto, sessions, prefs, db, p2p, vault, db.deliveryTokenDao(),
            OfflineQueue(db.offlineQueueDao()), contacts, context)
        // In test time, so that login's waits for a push token (none comes here) pass at once.
        runTest {
            auth.generateKeys()
            auth.login()
            auth.updateUsername(username)
        }
    }

    val id: String get() = prefs.userId!!
    val inviteHash: String get() = crypto.sha256(prefs.dilithiumPublicKey!!)

    /** The texts of the conversation with [peer] (or of a group), oldest first. */
    fun texts(peer: Device) = texts(peer.id)
    fun texts(conversationId: String) = runBlocking { messenger.getMessages(conversationId).first().map { it.content } }

    /** Adds [peer] as a contact found by their username. */
    fun add(peer: Device) = runBlocking {
        contacts.lookupByUsername(peer.prefs.username!!).let { contacts.addContact(it.publicKey, it.username) }
    }

    /** Fetches pending messages until [done] holds (the app fetches on each push). */
    fun fetchUntil(done: suspend () -> Boolean) = runBlocking {
        withTimeout(30_000) {
            while (true) {
                messenger.fetchPendingMessages()
                if (done()) break
                delay(200)
            }
        }
    }
}

/** The server stand-in for each test, with the `qwing.server` setting pointing at it. */
class ServerStandIn : ExternalResource() {
    private lateinit var server: QwingServerStub

    public override fun before() {
        server = QwingServerStub.start()
        System.setProperty("qwing.server", "http://127.0.0.1:${server.port}")
    }

    public override fun after() {
        System.clearProperty("qwing.server")
        server.stop()
    }
}

/** This install's API, to the server that `qwing.server` names, as NetworkModule joins it. */
fun qwingApi(prefs: SecurePrefs): QwingApi = NetworkModule.provideQwingApi(NetworkModule.provideRetrofit(
    NetworkModule.provideOkHttpClient(AuthInterceptor(prefs)), NetworkModule.provideGson()))

/** This install's AuthRepository on [api], as the app's DI joins it. */
fun authRepository(prefs: SecurePrefs, api: QwingApi = qwingApi(prefs)) =
    AuthRepository(api, CryptoProvider(), prefs, KeystoreManager(), MnemonicService())

/** The server stand-in and two accounts on it. */
fun twoDevices(block: (alice: Device, bob: Device) -> Unit) {
    val server = ServerStandIn().apply { before() }
    try {
        block(Device("a", "alice"), Device("b", "bob"))
    } finally {
        server.after()
    }
}
