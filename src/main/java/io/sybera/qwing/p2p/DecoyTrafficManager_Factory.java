/*
 * Builds a DecoyTrafficManager from secure prefs and the QwingApi. get() reads the prefs provider
 * first, then the API provider, and passes both to the constructor. newInstance() skips the
 * providers when the caller already has both objects.
 */
package io.sybera.qwing.p2p;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.remote.QwingApi;

public final class DecoyTrafficManager_Factory implements Factory<DecoyTrafficManager> {
  private final Provider<SecurePrefs> securePrefsProvider;

  private final Provider<QwingApi> apiProvider;

  public DecoyTrafficManager_Factory(Provider<SecurePrefs> securePrefsProvider,
      Provider<QwingApi> apiProvider) {
    this.securePrefsProvider = securePrefsProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public DecoyTrafficManager get() {
    // Both providers are queried on every get(), so sharing of prefs or API between instances
    // rests on the providers' scoping.
    return newInstance(securePrefsProvider.get(), apiProvider.get());
  }

  public static DecoyTrafficManager_Factory create(Provider<SecurePrefs> securePrefsProvider,
      Provider<QwingApi> apiProvider) {
    return new DecoyTrafficManager_Factory(securePrefsProvider, apiProvider);
  }

  public static DecoyTrafficManager newInstance(SecurePrefs securePrefs, QwingApi api) {
    return new DecoyTrafficManager(securePrefs, api);
  }
}
