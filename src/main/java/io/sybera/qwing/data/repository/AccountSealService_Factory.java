/*
 * Builds AccountSealService objects for dependency injection from a Context, a SecurePrefs and a
 * KeystoreManager provider. Each get() asks every provider for a value, in that order, and
 * constructs a fresh service through newInstance.
 */
package io.sybera.qwing.data.repository;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.crypto.KeystoreManager;
import io.sybera.qwing.data.local.SecurePrefs;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AccountSealService_Factory implements Factory<AccountSealService> {
  private final Provider<Context> contextProvider;

  private final Provider<SecurePrefs> prefsProvider;

  private final Provider<KeystoreManager> keystoreProvider;

  public AccountSealService_Factory(Provider<Context> contextProvider,
      Provider<SecurePrefs> prefsProvider, Provider<KeystoreManager> keystoreProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.keystoreProvider = keystoreProvider;
  }

  @Override
  public AccountSealService get() {
    // The three get() calls run left to right, so the context is obtained first; if any provider
    // throws, no service is built.
    return newInstance(contextProvider.get(), prefsProvider.get(), keystoreProvider.get());
  }

  public static AccountSealService_Factory create(Provider<Context> contextProvider,
      Provider<SecurePrefs> prefsProvider, Provider<KeystoreManager> keystoreProvider) {
    return new AccountSealService_Factory(contextProvider, prefsProvider, keystoreProvider);
  }

  // Used by get(), and usable directly by code that already holds the three dependencies.
  public static AccountSealService newInstance(Context context, SecurePrefs prefs,
      KeystoreManager keystore) {
    return new AccountSealService(context, prefs, keystore);
  }
}
