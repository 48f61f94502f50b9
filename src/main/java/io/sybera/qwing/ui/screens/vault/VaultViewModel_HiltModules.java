package io.sybera.qwing.ui.screens.vault;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class VaultViewModel_HiltModules {
  private VaultViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts VaultViewModel into the ViewModel map under a class key that is looked up by name.
     */
    @Binds
    @IntoMap
    @LazyClassKey(VaultViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(VaultViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Marks VaultViewModel as present in the key set; the value is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(VaultViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
