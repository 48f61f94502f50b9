/*
 * Exposes KeyModule.provide as a Dagger Factory of Boolean. get delegates to the static provide,
 * which returns the module's true, and create hands out one shared instance.
 */
package io.sybera.qwing.ui.screens.migration;

import dagger.internal.Factory;

public final class MoveToNewDeviceViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static MoveToNewDeviceViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return MoveToNewDeviceViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization of this holder builds the single shared instance when create first reads
   * it.
   */
  private static final class InstanceHolder {
    static final MoveToNewDeviceViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new MoveToNewDeviceViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
