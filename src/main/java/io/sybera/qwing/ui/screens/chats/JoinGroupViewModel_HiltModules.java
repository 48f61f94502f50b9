/*
 * Registers JoinGroupViewModel with Hilt's view model maps. KeyModule places the class key in the
 * key set, and BindsModule maps that key to the injected JoinGroupViewModel, typed as a ViewModel.
 */
package io.sybera.qwing.ui.screens.chats;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class JoinGroupViewModel_HiltModules {
  /**
   * The private constructor keeps this grouping class from being instantiated.
   */
  private JoinGroupViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(JoinGroupViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(JoinGroupViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(JoinGroupViewModel vm);
  }
}
