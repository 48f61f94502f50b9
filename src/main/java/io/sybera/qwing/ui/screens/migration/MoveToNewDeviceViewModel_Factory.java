/*
 * Builds MoveToNewDeviceViewModel instances. The constructor keeps providers for the migration
 * repository and the bundle service. get resolves both at call time and passes them to
 * newInstance, which invokes the view model constructor.
 */
package io.sybera.qwing.ui.screens.migration;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.migration.MigrationBundleService;
import io.sybera.qwing.migration.MigrationRepository;

public final class MoveToNewDeviceViewModel_Factory implements Factory<MoveToNewDeviceViewModel> {
  private final Provider<MigrationRepository> migrationRepoProvider;

  private final Provider<MigrationBundleService> bundleServiceProvider;

  public MoveToNewDeviceViewModel_Factory(Provider<MigrationRepository> migrationRepoProvider,
      Provider<MigrationBundleService> bundleServiceProvider) {
    this.migrationRepoProvider = migrationRepoProvider;
    this.bundleServiceProvider = bundleServiceProvider;
  }

  @Override
  public MoveToNewDeviceViewModel get() {
    // Both providers are queried on each call, so every get yields a new view model. The argument
    // order here must match newInstance and the MoveToNewDeviceViewModel constructor.
    return newInstance(migrationRepoProvider.get(), bundleServiceProvider.get());
  }

  public static MoveToNewDeviceViewModel_Factory create(
      Provider<MigrationRepository> migrationRepoProvider,
      Provider<MigrationBundleService> bundleServiceProvider) {
    return new MoveToNewDeviceViewModel_Factory(migrationRepoProvider, bundleServiceProvider);
  }

  public static MoveToNewDeviceViewModel newInstance(MigrationRepository migrationRepo,
      MigrationBundleService bundleService) {
    return new MoveToNewDeviceViewModel(migrationRepo, bundleService);
  }
}
