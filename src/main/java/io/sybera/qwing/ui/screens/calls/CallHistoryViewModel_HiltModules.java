/*
 * Registers CallHistoryViewModel with Hilt's ViewModel maps under its class key. One module binds
 * the instance, and the other adds a true entry that puts the class in the key set.
 */
package io.sybera.qwing.ui.screens.calls;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CallHistoryViewModel_HiltModules {
  private CallHistoryViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CallHistoryViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CallHistoryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CallHistoryViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the presence of this key-set entry matters, and its value is always true.
      return true;
    }
  }
}
