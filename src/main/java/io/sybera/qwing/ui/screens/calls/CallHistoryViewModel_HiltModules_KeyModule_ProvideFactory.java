/*
 * Adapts KeyModule.provide to Dagger's Factory<Boolean>, with get returning that constant true.
 */
package io.sybera.qwing.ui.screens.calls;

import dagger.internal.Factory;

public final class CallHistoryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallHistoryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallHistoryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * One instance is created lazily the first time create touches this holder, and every later
   * create call returns that same object.
   */
  private static final class InstanceHolder {
    static final CallHistoryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallHistoryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
