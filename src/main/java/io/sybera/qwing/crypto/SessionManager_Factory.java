/*
 * Builds SessionManager objects for Dagger from SecurePrefs. Each create() call makes a new
 * factory around the given provider, and newInstance() accepts SecurePrefs directly when a caller
 * already holds them.
 */
package io.sybera.qwing.crypto;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.SecurePrefs;

public final class SessionManager_Factory implements Factory<SessionManager> {
  private final Provider<SecurePrefs> securePrefsProvider;

  public SessionManager_Factory(Provider<SecurePrefs> securePrefsProvider) {
    this.securePrefsProvider = securePrefsProvider;
  }

  @Override
  public SessionManager get() {
    // The provider is asked again on every get(), so SecurePrefs are resolved when a
    // SessionManager is made, not when the factory is built.
    return newInstance(securePrefsProvider.get());
  }

  public static SessionManager_Factory create(Provider<SecurePrefs> securePrefsProvider) {
    return new SessionManager_Factory(securePrefsProvider);
  }

  public static SessionManager newInstance(SecurePrefs securePrefs) {
    return new SessionManager(securePrefs);
  }
}
