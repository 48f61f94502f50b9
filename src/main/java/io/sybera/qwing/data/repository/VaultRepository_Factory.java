/*
 * Builds VaultRepository objects for dependency injection from providers of the API, crypto,
 * secure preferences, the keystore manager and a Context. The constructor and create() only store
 * the five providers. Then get() asks each provider for a value in declaration order and hands the
 * values to newInstance, so every get() builds a new repository.
 */
package io.sybera.qwing.data.repository;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.crypto.CryptoProvider;
import io.sybera.qwing.crypto.KeystoreManager;
import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.remote.QwingApi;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class VaultRepository_Factory implements Factory<VaultRepository> {
  private final Provider<QwingApi> apiProvider;

  private final Provider<CryptoProvider> cryptoProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  private final Provider<KeystoreManager> keystoreManagerProvider;

  private final Provider<Context> contextProvider;

  public VaultRepository_Factory(Provider<QwingApi> apiProvider,
      Provider<CryptoProvider> cryptoProvider, Provider<SecurePrefs> securePrefsProvider,
      Provider<KeystoreManager> keystoreManagerProvider, Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.cryptoProvider = cryptoProvider;
    this.securePrefsProvider = securePrefsProvider;
    this.keystoreManagerProvider = keystoreManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public VaultRepository get() {
    // The context is resolved last; if an earlier provider throws, the context is never requested
    // and no repository is built.
    return newInstance(apiProvider.get(), cryptoProvider.get(), securePrefsProvider.get(), keystoreManagerProvider.get(), contextProvider.get());
  }

  public static VaultRepository_Factory create(Provider<QwingApi> apiProvider,
      Provider<CryptoProvider> cryptoProvider, Provider<SecurePrefs> securePrefsProvider,
      Provider<KeystoreManager> keystoreManagerProvider, Provider<Context> contextProvider) {
    // Same parameters in the same order as the constructor.
    return new VaultRepository_Factory(apiProvider, cryptoProvider, securePrefsProvider, keystoreManagerProvider, contextProvider);
  }

  public static VaultRepository newInstance(QwingApi api, CryptoProvider crypto,
      SecurePrefs securePrefs, KeystoreManager keystoreManager, Context context) {
    // The parameter types are distinct, so a misordered call fails to compile rather than passing
    // the wrong object.
    return new VaultRepository(api, crypto, securePrefs, keystoreManager, context);
  }
}
