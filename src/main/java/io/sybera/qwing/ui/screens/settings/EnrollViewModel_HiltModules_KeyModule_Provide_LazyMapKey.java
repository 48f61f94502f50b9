/*
 * Keeps the class name used as the KeyModule lazy map key, with a field of EnrollViewModel type
 * that keeps the type referenced.
 */
package io.sybera.qwing.ui.screens.settings;

public final class EnrollViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.settings.EnrollViewModel";

  static EnrollViewModel keepFieldType;
}
