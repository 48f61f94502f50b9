/*
 * Holds the fully qualified name of MoveToNewDeviceViewModel, used as the lazy map key for
 * KeyModule.provide.
 */
package io.sybera.qwing.ui.screens.migration;

public final class MoveToNewDeviceViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MoveToNewDeviceViewModel keepFieldType;

  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.migration.MoveToNewDeviceViewModel";
}
