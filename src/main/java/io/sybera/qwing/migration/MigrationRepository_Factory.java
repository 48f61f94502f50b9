/*
 * Builds a MigrationRepository from five dependencies: the auth repository, secure prefs, keystore
 * manager, database and bundle service. get() reads all five providers in that order and passes
 * the results to the constructor. create() only stores the providers. newInstance() builds
 * directly from objects the caller already holds.
 */
package io.sybera.qwing.migration;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.crypto.KeystoreManager;
import io.sybera.qwing.data.local.QwingDatabase;
import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.repository.AuthRepository;

public final class MigrationRepository_Factory implements Factory<MigrationRepository> {
  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  private final Provider<KeystoreManager> keystoreManagerProvider;

  private final Provider<QwingDatabase> dbProvider;

  private final Provider<MigrationBundleService> bundleServiceProvider;

  public MigrationRepository_Factory(Provider<AuthRepository> authRepoProvider,
      Provider<SecurePrefs> securePrefsProvider,
      Provider<KeystoreManager> keystoreManagerProvider, Provider<QwingDatabase> dbProvider,
      Provider<MigrationBundleService> bundleServiceProvider) {
    this.authRepoProvider = authRepoProvider;
    this.securePrefsProvider = securePrefsProvider;
    this.keystoreManagerProvider = keystoreManagerProvider;
    this.dbProvider = dbProvider;
    this.bundleServiceProvider = bundleServiceProvider;
  }

  @Override
  public MigrationRepository get() {
    // Each call reads all five providers afresh. If a provider is unscoped, every repository gets
    // its own instance of that dependency, including its own MigrationBundleService, because that
    // service's factory builds a new object per get().
    return newInstance(authRepoProvider.get(), securePrefsProvider.get(), keystoreManagerProvider.get(), dbProvider.get(), bundleServiceProvider.get());
  }

  public static MigrationRepository_Factory create(Provider<AuthRepository> authRepoProvider,
      Provider<SecurePrefs> securePrefsProvider,
      Provider<KeystoreManager> keystoreManagerProvider, Provider<QwingDatabase> dbProvider,
      Provider<MigrationBundleService> bundleServiceProvider) {
    return new MigrationRepository_Factory(authRepoProvider, securePrefsProvider, keystoreManagerProvider, dbProvider, bundleServiceProvider);
  }

  /**
   * Constructor parameters must stay in this exact order, since the constructor is called
   * positionally with the five values.
   */
  public static MigrationRepository newInstance(AuthRepository authRepo, SecurePrefs securePrefs,
      KeystoreManager keystoreManager, QwingDatabase db, MigrationBundleService bundleService) {
    return new MigrationRepository(authRepo, securePrefs, keystoreManager, db, bundleService);
  }
}
