/*
 * Builds a WebRTCManager from four dependencies: the context, signaling socket, QwingApi and
 * secure prefs. get() reads the four providers in that order and passes the results positionally
 * to the constructor. The built manager is what the P2PMessagingManager factory and the P2PService
 * injector receive from their WebRTCManager providers.
 */
package io.sybera.qwing.p2p;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.remote.QwingApi;
import io.sybera.qwing.data.remote.SignalingSocket;

public final class WebRTCManager_Factory implements Factory<WebRTCManager> {
  private final Provider<Context> contextProvider;

  private final Provider<SignalingSocket> signalingSocketProvider;

  private final Provider<QwingApi> apiProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  public WebRTCManager_Factory(Provider<Context> contextProvider,
      Provider<SignalingSocket> signalingSocketProvider, Provider<QwingApi> apiProvider,
      Provider<SecurePrefs> securePrefsProvider) {
    this.contextProvider = contextProvider;
    this.signalingSocketProvider = signalingSocketProvider;
    this.apiProvider = apiProvider;
    this.securePrefsProvider = securePrefsProvider;
  }

  @Override
  public WebRTCManager get() {
    // Every get() returns a new manager and queries all four providers again, so sharing one
    // manager across consumers relies on scoping applied to the provider that wraps this factory.
    return newInstance(contextProvider.get(), signalingSocketProvider.get(), apiProvider.get(), securePrefsProvider.get());
  }

  public static WebRTCManager_Factory create(Provider<Context> contextProvider,
      Provider<SignalingSocket> signalingSocketProvider, Provider<QwingApi> apiProvider,
      Provider<SecurePrefs> securePrefsProvider) {
    return new WebRTCManager_Factory(contextProvider, signalingSocketProvider, apiProvider, securePrefsProvider);
  }

  /**
   * The parameter order must match the WebRTCManager constructor exactly, since the values are
   * passed positionally and three of the four have distinct types only by chance of the current
   * signature.
   */
  public static WebRTCManager newInstance(Context context, SignalingSocket signalingSocket,
      QwingApi api, SecurePrefs securePrefs) {
    return new WebRTCManager(context, signalingSocket, api, securePrefs);
  }
}
