/*
 * Builds AuthRepository objects for dependency injection from five providers: the API, crypto,
 * secure preferences, the keystore manager and the mnemonic service. The constructor and create()
 * only store the providers, and nothing is resolved until get(). That method pulls one value from
 * each provider in declaration order and passes them to newInstance, so every call yields a new
 * repository.
 */
package io.sybera.qwing.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.crypto.CryptoProvider;
import io.sybera.qwing.crypto.KeystoreManager;
import io.sybera.qwing.crypto.MnemonicService;
import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.remote.QwingApi;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class AuthRepository_Factory implements Factory<AuthRepository> {
  private final Provider<QwingApi> apiProvider;

  private final Provider<CryptoProvider> cryptoProvider;

  private final Provider<SecurePrefs> prefsProvider;

  private final Provider<KeystoreManager> keystoreManagerProvider;

  private final Provider<MnemonicService> mnemonicServiceProvider;

  public AuthRepository_Factory(Provider<QwingApi> apiProvider,
      Provider<CryptoProvider> cryptoProvider, Provider<SecurePrefs> prefsProvider,
      Provider<KeystoreManager> keystoreManagerProvider,
      Provider<MnemonicService> mnemonicServiceProvider) {
    this.apiProvider = apiProvider;
    this.cryptoProvider = cryptoProvider;
    this.prefsProvider = prefsProvider;
    this.keystoreManagerProvider = keystoreManagerProvider;
    this.mnemonicServiceProvider = mnemonicServiceProvider;
  }

  @Override
  public AuthRepository get() {
    // Each parameter has a distinct type, so a reordering mistake here fails to compile rather
    // than passing the wrong dependency.
    return newInstance(apiProvider.get(), cryptoProvider.get(), prefsProvider.get(), keystoreManagerProvider.get(), mnemonicServiceProvider.get());
  }

  public static AuthRepository_Factory create(Provider<QwingApi> apiProvider,
      Provider<CryptoProvider> cryptoProvider, Provider<SecurePrefs> prefsProvider,
      Provider<KeystoreManager> keystoreManagerProvider,
      Provider<MnemonicService> mnemonicServiceProvider) {
    return new AuthRepository_Factory(apiProvider, cryptoProvider, prefsProvider, keystoreManagerProvider, mnemonicServiceProvider);
  }

  // Static entry for callers that already hold all five dependencies; it does nothing beyond the
  // constructor call.
  public static AuthRepository newInstance(QwingApi api, CryptoProvider crypto, SecurePrefs prefs,
      KeystoreManager keystoreManager, MnemonicService mnemonicService) {
    return new AuthRepository(api, crypto, prefs, keystoreManager, mnemonicService);
  }
}
