/*
 * Fills three fields on an existing P2PService, which is created by the platform rather than by a
 * constructor call here. injectMembers reads the call repository, WebRTC manager and secure prefs
 * providers in that order and assigns each through a static helper. Direct field writes from this
 * class require those fields to be non-private in the service.
 */
package io.sybera.qwing.p2p;

import dagger.MembersInjector;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.repository.CallRepository;

public final class P2PService_MembersInjector implements MembersInjector<P2PService> {
  private final Provider<CallRepository> callRepositoryProvider;

  private final Provider<WebRTCManager> webRTCManagerProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  public P2PService_MembersInjector(Provider<CallRepository> callRepositoryProvider,
      Provider<WebRTCManager> webRTCManagerProvider, Provider<SecurePrefs> securePrefsProvider) {
    this.callRepositoryProvider = callRepositoryProvider;
    this.webRTCManagerProvider = webRTCManagerProvider;
    this.securePrefsProvider = securePrefsProvider;
  }

  public static MembersInjector<P2PService> create(
      Provider<CallRepository> callRepositoryProvider,
      Provider<WebRTCManager> webRTCManagerProvider, Provider<SecurePrefs> securePrefsProvider) {
    return new P2PService_MembersInjector(callRepositoryProvider, webRTCManagerProvider, securePrefsProvider);
  }

  @Override
  public void injectMembers(P2PService instance) {
    injectCallRepository(instance, callRepositoryProvider.get());
    // Reading the WebRTCManager provider may build a new manager through its factory, which in
    // turn pulls context, socket, API and prefs. An unscoped binding would make this service's
    // manager distinct from other consumers'.
    injectWebRTCManager(instance, webRTCManagerProvider.get());
    injectSecurePrefs(instance, securePrefsProvider.get());
  }

  /**
   * Each helper writes one field, so a caller can set a single dependency by hand without going
   * through a provider.
   */
  public static void injectCallRepository(P2PService instance, CallRepository callRepository) {
    instance.callRepository = callRepository;
  }

  public static void injectWebRTCManager(P2PService instance, WebRTCManager webRTCManager) {
    instance.webRTCManager = webRTCManager;
  }

  public static void injectSecurePrefs(P2PService instance, SecurePrefs securePrefs) {
    instance.securePrefs = securePrefs;
  }
}
