/*
 * Registers CallViewModel with Hilt under its class key. BindsModule puts the injected instance
 * into the ViewModel map, and KeyModule marks the class in the key set.
 */
package io.sybera.qwing.ui.screens.call;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CallViewModel_HiltModules {
  private CallViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CallViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CallViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CallViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key of this entry carries meaning, and the value is always true.
      return true;
    }
  }
}
