/*
 * Builds ScanMigrationQRViewModel instances. The constructor stores providers for the bundle
 * service, the migration repository and the crypto provider. get resolves all three at call time
 * and passes them to newInstance, which calls the view model constructor.
 */
package io.sybera.qwing.ui.screens.migration;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.crypto.CryptoProvider;
import io.sybera.qwing.migration.MigrationBundleService;
import io.sybera.qwing.migration.MigrationRepository;

public final class ScanMigrationQRViewModel_Factory implements Factory<ScanMigrationQRViewModel> {
  private final Provider<MigrationBundleService> bundleServiceProvider;

  private final Provider<MigrationRepository> migrationRepoProvider;

  /**
   * Despite its name, this field holds a Dagger Provider of CryptoProvider, and calling its get
   * yields the CryptoProvider itself.
   */
  private final Provider<CryptoProvider> cryptoProvider;

  public ScanMigrationQRViewModel_Factory(Provider<MigrationBundleService> bundleServiceProvider,
      Provider<MigrationRepository> migrationRepoProvider,
      Provider<CryptoProvider> cryptoProvider) {
    this.bundleServiceProvider = bundleServiceProvider;
    this.migrationRepoProvider = migrationRepoProvider;
    this.cryptoProvider = cryptoProvider;
  }

  @Override
  public ScanMigrationQRViewModel get() {
    // Each call queries every provider again, so each get yields a new view model. The order
    // bundle service, repository, crypto must match newInstance and the constructor.
    return newInstance(bundleServiceProvider.get(), migrationRepoProvider.get(), cryptoProvider.get());
  }

  public static ScanMigrationQRViewModel_Factory create(
      Provider<MigrationBundleService> bundleServiceProvider,
      Provider<MigrationRepository> migrationRepoProvider,
      Provider<CryptoProvider> cryptoProvider) {
    return new ScanMigrationQRViewModel_Factory(bundleServiceProvider, migrationRepoProvider, cryptoProvider);
  }

  public static ScanMigrationQRViewModel newInstance(MigrationBundleService bundleService,
      MigrationRepository migrationRepo, CryptoProvider crypto) {
    return new ScanMigrationQRViewModel(bundleService, migrationRepo, crypto);
  }
}
