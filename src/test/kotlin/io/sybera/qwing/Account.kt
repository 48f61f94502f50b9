package io.sybera.qwing

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import io.sybera.qwing.crypto.CryptoProvider
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.crypto.MnemonicService
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.AddContactRequest
import io.sybera.qwing.data.remote.AuthInterceptor
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.data.repository.AuthRepository
import io.sybera.qwing.di.NetworkModule
import io.sybera.qwing.p2p.WebRTCManager
import java.io.File

/**
 * One installation of the app with its own account, joined as the app's DI joins it. Two of them share
 * the Robolectric application and keystore; each keeps its preferences and databases under its own
 * name, as two devices keep theirs.
 */
class Account(name: String) {
    val context: Context = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(file: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("$name.$file", mode)
        override fun getDatabasePath(file: String): File = super.getDatabasePath("$name.$file")
    }
    val prefs = SecurePrefs(context)
    val crypto = CryptoProvider()
    val keystore = KeystoreManager()
    private val interceptor = AuthInterceptor(prefs)
    val gson = NetworkModule.provideGson()
    private val client = NetworkModule.provideOkHttpClient(interceptor)
    val api = NetworkModule.provideQwingApi(NetworkModule.provideRetrofit(client, gson))
    val auth = AuthRepository(api, crypto, prefs, keystore, MnemonicService())
    val signaling = SignalingSocket(client, interceptor, gson)
    val webrtc = WebRTCManager(context, signaling, api, prefs)

    val id: String get() = prefs.userId!!

    suspend fun register(): Account = apply { auth.generateKeys(); auth.login() }

    suspend fun addContact(other: Account) {
        api.addContact(AddContactRequest(other.prefs.dilithiumPublicKey!!))
    }
}
