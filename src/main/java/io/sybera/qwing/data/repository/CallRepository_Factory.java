/*
 * Builds CallRepository objects for dependency injection from nine providers: the Android context,
 * the WebRTC manager, the signaling socket, the messenger repository, the database, secure
 * preferences, crypto, the API and the keystore manager. Providers are stored at construction and
 * only queried inside get(). That method pulls one value from each in declaration order and hands
 * all nine to newInstance, giving a new repository per call. Because a MessengerRepository is
 * among the inputs, every get() also requests one from its provider, along with whatever that
 * provider resolves in turn.
 */
package io.sybera.qwing.data.repository;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.crypto.CryptoProvider;
import io.sybera.qwing.crypto.KeystoreManager;
import io.sybera.qwing.data.local.QwingDatabase;
import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.remote.QwingApi;
import io.sybera.qwing.data.remote.SignalingSocket;
import io.sybera.qwing.p2p.WebRTCManager;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class CallRepository_Factory implements Factory<CallRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<WebRTCManager> webrtcProvider;

  private final Provider<SignalingSocket> signalingProvider;

  private final Provider<MessengerRepository> messengerRepoProvider;

  private final Provider<QwingDatabase> dbProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  private final Provider<CryptoProvider> cryptoProvider;

  private final Provider<QwingApi> apiProvider;

  private final Provider<KeystoreManager> keystoreManagerProvider;

  public CallRepository_Factory(Provider<Context> contextProvider,
      Provider<WebRTCManager> webrtcProvider, Provider<SignalingSocket> signalingProvider,
      Provider<MessengerRepository> messengerRepoProvider, Provider<QwingDatabase> dbProvider,
      Provider<SecurePrefs> securePrefsProvider, Provider<CryptoProvider> cryptoProvider,
      Provider<QwingApi> apiProvider, Provider<KeystoreManager> keystoreManagerProvider) {
    this.contextProvider = contextProvider;
    this.webrtcProvider = webrtcProvider;
    this.signalingProvider = signalingProvider;
    this.messengerRepoProvider = messengerRepoProvider;
    this.dbProvider = dbProvider;
    this.securePrefsProvider = securePrefsProvider;
    this.cryptoProvider = cryptoProvider;
    this.apiProvider = apiProvider;
    this.keystoreManagerProvider = keystoreManagerProvider;
  }

  @Override
  public CallRepository get() {
    // Providers are called left to right; an exception from any of them stops construction, and
    // the providers after it are never queried.
    return newInstance(contextProvider.get(), webrtcProvider.get(), signalingProvider.get(), messengerRepoProvider.get(), dbProvider.get(), securePrefsProvider.get(), cryptoProvider.get(), apiProvider.get(), keystoreManagerProvider.get());
  }

  public static CallRepository_Factory create(Provider<Context> contextProvider,
      Provider<WebRTCManager> webrtcProvider, Provider<SignalingSocket> signalingProvider,
      Provider<MessengerRepository> messengerRepoProvider, Provider<QwingDatabase> dbProvider,
      Provider<SecurePrefs> securePrefsProvider, Provider<CryptoProvider> cryptoProvider,
      Provider<QwingApi> apiProvider, Provider<KeystoreManager> keystoreManagerProvider) {
    // Takes the same nine providers in the same order as the constructor, so the two parameter
    // lists must change together.
    return new CallRepository_Factory(contextProvider, webrtcProvider, signalingProvider, messengerRepoProvider, dbProvider, securePrefsProvider, cryptoProvider, apiProvider, keystoreManagerProvider);
  }

  public static CallRepository newInstance(Context context, WebRTCManager webrtc,
      SignalingSocket signaling, MessengerRepository messengerRepo, QwingDatabase db,
      SecurePrefs securePrefs, CryptoProvider crypto, QwingApi api,
      KeystoreManager keystoreManager) {
    // All nine arguments have distinct types, so a misplaced argument here is a compile error.
    return new CallRepository(context, webrtc, signaling, messengerRepo, db, securePrefs, crypto, api, keystoreManager);
  }
}
