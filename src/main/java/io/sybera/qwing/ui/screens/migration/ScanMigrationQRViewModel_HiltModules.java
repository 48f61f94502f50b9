/*
 * Registers ScanMigrationQRViewModel with Hilt's view-model map through two Dagger modules.
 * BindsModule maps the class key to the injected instance as a ViewModel. KeyModule maps the same
 * class key to true, so the class appears in the key set.
 */
package io.sybera.qwing.ui.screens.migration;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ScanMigrationQRViewModel_HiltModules {
  private ScanMigrationQRViewModel_HiltModules() {}

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {}

    @Binds
    @IntoMap
    @LazyClassKey(ScanMigrationQRViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ScanMigrationQRViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {}

    @Provides
    @IntoMap
    @LazyClassKey(ScanMigrationQRViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
