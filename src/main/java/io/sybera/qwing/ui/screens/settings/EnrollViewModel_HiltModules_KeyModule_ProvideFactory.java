/*
 * Supplies the key-set marker for EnrollViewModel as a Factory<Boolean>. Both get() and provide()
 * delegate to KeyModule.provide(), and create() returns a single shared instance.
 */
package io.sybera.qwing.ui.screens.settings;

import dagger.internal.Factory;

public final class EnrollViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the primitive result into a Boolean.
    return provide();
  }

  public static EnrollViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return EnrollViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM initializes this holder class on first access to INSTANCE, so the single instance is
   * created lazily and only once across threads.
   */
  private static final class InstanceHolder {
    static final EnrollViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EnrollViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
