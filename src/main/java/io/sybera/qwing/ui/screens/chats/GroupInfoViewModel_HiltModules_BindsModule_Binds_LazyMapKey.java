package io.sybera.qwing.ui.screens.chats;

/**
 * Holds the class name used as the lazy map key for {@link GroupInfoViewModel}.
 */
public final class GroupInfoViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal GroupInfoViewModel's fully qualified name. Keep it in step on rename.
   */
  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.chats.GroupInfoViewModel";

  static GroupInfoViewModel keepFieldType;
}
