/*
 * Builds SettingsViewModel instances for Dagger from eleven dependencies. They are the auth,
 * messenger and contact repositories, secure preferences, the remote API, crypto, the local
 * database, the signaling socket, the decoy traffic manager, the account seal service and an
 * Android Context. Each dependency is held as a Provider. get() resolves all of them once per call
 * and passes them in a fixed order to newInstance, which invokes the constructor. create() is the
 * static way to wire the factory.
 */
package io.sybera.qwing.ui.screens.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.crypto.CryptoProvider;
import io.sybera.qwing.data.local.QwingDatabase;
import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.remote.QwingApi;
import io.sybera.qwing.data.remote.SignalingSocket;
import io.sybera.qwing.data.repository.AccountSealService;
import io.sybera.qwing.data.repository.AuthRepository;
import io.sybera.qwing.data.repository.ContactRepository;
import io.sybera.qwing.data.repository.MessengerRepository;
import io.sybera.qwing.p2p.DecoyTrafficManager;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * The providers are final and set once in the constructor, and the factory keeps no other state,
   * so repeated get() calls behave the same.
   */
  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  private final Provider<QwingApi> apiProvider;

  private final Provider<CryptoProvider> cryptoProvider;

  private final Provider<QwingDatabase> dbProvider;

  private final Provider<SignalingSocket> signalingProvider;

  private final Provider<MessengerRepository> messengerRepoProvider;

  private final Provider<ContactRepository> contactRepoProvider;

  private final Provider<DecoyTrafficManager> decoyTrafficProvider;

  private final Provider<AccountSealService> accountSealServiceProvider;

  /**
   * Which Context this yields is decided by whichever binding supplies it.
   */
  private final Provider<Context> contextProvider;

  /**
   * The parameter order here, in create() and in newInstance() follows the SettingsViewModel
   * constructor. Adding or removing a dependency means changing all three and the field list
   * together.
   */
  public SettingsViewModel_Factory(Provider<AuthRepository> authRepoProvider,
      Provider<SecurePrefs> securePrefsProvider, Provider<QwingApi> apiProvider,
      Provider<CryptoProvider> cryptoProvider, Provider<QwingDatabase> dbProvider,
      Provider<SignalingSocket> signalingProvider,
      Provider<MessengerRepository> messengerRepoProvider,
      Provider<ContactRepository> contactRepoProvider,
      Provider<DecoyTrafficManager> decoyTrafficProvider,
      Provider<AccountSealService> accountSealServiceProvider,
      Provider<Context> contextProvider) {
    this.authRepoProvider = authRepoProvider;
    this.securePrefsProvider = securePrefsProvider;
    this.apiProvider = apiProvider;
    this.cryptoProvider = cryptoProvider;
    this.dbProvider = dbProvider;
    this.signalingProvider = signalingProvider;
    this.messengerRepoProvider = messengerRepoProvider;
    this.contactRepoProvider = contactRepoProvider;
    this.decoyTrafficProvider = decoyTrafficProvider;
    this.accountSealServiceProvider = accountSealServiceProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SettingsViewModel get() {
    // All eleven providers are resolved left to right before construction, so a provider that
    // throws stops the call and no view model is built.
    return newInstance(authRepoProvider.get(), securePrefsProvider.get(), apiProvider.get(), cryptoProvider.get(), dbProvider.get(), signalingProvider.get(), messengerRepoProvider.get(), contactRepoProvider.get(), decoyTrafficProvider.get(), accountSealServiceProvider.get(), contextProvider.get());
  }

  /**
   * The providers are only stored here and none is resolved, so wiring the factory creates no
   * dependency objects.
   */
  public static SettingsViewModel_Factory create(Provider<AuthRepository> authRepoProvider,
      Provider<SecurePrefs> securePrefsProvider, Provider<QwingApi> apiProvider,
      Provider<CryptoProvider> cryptoProvider, Provider<QwingDatabase> dbProvider,
      Provider<SignalingSocket> signalingProvider,
      Provider<MessengerRepository> messengerRepoProvider,
      Provider<ContactRepository> contactRepoProvider,
      Provider<DecoyTrafficManager> decoyTrafficProvider,
      Provider<AccountSealService> accountSealServiceProvider,
      Provider<Context> contextProvider) {
    return new SettingsViewModel_Factory(authRepoProvider, securePrefsProvider, apiProvider, cryptoProvider, dbProvider, signalingProvider, messengerRepoProvider, contactRepoProvider, decoyTrafficProvider, accountSealServiceProvider, contextProvider);
  }

  /**
   * This path skips the providers and adds no checks, so arguments reach the constructor
   * unchanged.
   */
  public static SettingsViewModel newInstance(AuthRepository authRepo, SecurePrefs securePrefs,
      QwingApi api, CryptoProvider crypto, QwingDatabase db, SignalingSocket signaling,
      MessengerRepository messengerRepo, ContactRepository contactRepo,
      DecoyTrafficManager decoyTraffic, AccountSealService accountSealService, Context context) {
    return new SettingsViewModel(authRepo, securePrefs, api, crypto, db, signaling, messengerRepo, contactRepo, decoyTraffic, accountSealService, context);
  }
}
