/*
 * Supplies the key-set marker for RecoveryPhraseViewModel as a Factory<Boolean>. get() boxes the
 * result of provide(), which delegates to KeyModule.provide(), and create() always returns the
 * same instance.
 */
package io.sybera.qwing.ui.screens.settings;

import dagger.internal.Factory;

public final class RecoveryPhraseViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RecoveryPhraseViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RecoveryPhraseViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder idiom defers creating INSTANCE until create() first touches it, and JVM class
   * initialization makes that creation happen once.
   */
  private static final class InstanceHolder {
    static final RecoveryPhraseViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RecoveryPhraseViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
