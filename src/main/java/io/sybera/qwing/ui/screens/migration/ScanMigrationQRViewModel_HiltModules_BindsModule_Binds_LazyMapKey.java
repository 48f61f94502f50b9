/*
 * Holds the fully qualified name of ScanMigrationQRViewModel, used as the lazy map key for
 * BindsModule.binds.
 */
package io.sybera.qwing.ui.screens.migration;

public final class ScanMigrationQRViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ScanMigrationQRViewModel keepFieldType;

  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.migration.ScanMigrationQRViewModel";
}
