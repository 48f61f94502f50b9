/*
 * Builds a P2PMessagingManager from a WebRTCManager, a SignalingSocket and secure prefs. get()
 * reads the three providers in that order and passes the results to the constructor. The
 * WebRTCManager it receives is itself built by its own factory from context, signaling socket, API
 * and prefs.
 */
package io.sybera.qwing.p2p;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.remote.SignalingSocket;

public final class P2PMessagingManager_Factory implements Factory<P2PMessagingManager> {
  private final Provider<WebRTCManager> webrtcProvider;

  private final Provider<SignalingSocket> signalingProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  public P2PMessagingManager_Factory(Provider<WebRTCManager> webrtcProvider,
      Provider<SignalingSocket> signalingProvider, Provider<SecurePrefs> securePrefsProvider) {
    this.webrtcProvider = webrtcProvider;
    this.signalingProvider = signalingProvider;
    this.securePrefsProvider = securePrefsProvider;
  }

  @Override
  public P2PMessagingManager get() {
    // Whether this manager and the WebRTCManager share one SignalingSocket depends on the socket
    // provider's scoping: an unscoped provider would give each its own instance.
    return newInstance(webrtcProvider.get(), signalingProvider.get(), securePrefsProvider.get());
  }

  public static P2PMessagingManager_Factory create(Provider<WebRTCManager> webrtcProvider,
      Provider<SignalingSocket> signalingProvider, Provider<SecurePrefs> securePrefsProvider) {
    return new P2PMessagingManager_Factory(webrtcProvider, signalingProvider, securePrefsProvider);
  }

  public static P2PMessagingManager newInstance(WebRTCManager webrtc, SignalingSocket signaling,
      SecurePrefs securePrefs) {
    return new P2PMessagingManager(webrtc, signaling, securePrefs);
  }
}
