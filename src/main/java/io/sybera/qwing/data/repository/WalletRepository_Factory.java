/*
 * Builds a WalletRepository from three dependencies pulled out of Dagger providers. get() reads
 * the context, secure prefs and keystore manager providers in that order on every call and passes
 * the results to the constructor. create() only stores the providers. newInstance() lets a caller
 * that already holds the three objects build the repository without going through providers.
 */
package io.sybera.qwing.data.repository;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.crypto.KeystoreManager;
import io.sybera.qwing.data.local.SecurePrefs;

public final class WalletRepository_Factory implements Factory<WalletRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  private final Provider<KeystoreManager> keystoreManagerProvider;

  public WalletRepository_Factory(Provider<Context> contextProvider,
      Provider<SecurePrefs> securePrefsProvider,
      Provider<KeystoreManager> keystoreManagerProvider) {
    this.contextProvider = contextProvider;
    this.securePrefsProvider = securePrefsProvider;
    this.keystoreManagerProvider = keystoreManagerProvider;
  }

  @Override
  public WalletRepository get() {
    // Each get() queries every provider again, so whether two repositories share a SecurePrefs or
    // KeystoreManager depends on how those providers are scoped, not on this class.
    return newInstance(contextProvider.get(), securePrefsProvider.get(), keystoreManagerProvider.get());
  }

  public static WalletRepository_Factory create(Provider<Context> contextProvider,
      Provider<SecurePrefs> securePrefsProvider,
      Provider<KeystoreManager> keystoreManagerProvider) {
    return new WalletRepository_Factory(contextProvider, securePrefsProvider, keystoreManagerProvider);
  }

  public static WalletRepository newInstance(Context context, SecurePrefs securePrefs,
      KeystoreManager keystoreManager) {
    return new WalletRepository(context, securePrefs, keystoreManager);
  }
}
