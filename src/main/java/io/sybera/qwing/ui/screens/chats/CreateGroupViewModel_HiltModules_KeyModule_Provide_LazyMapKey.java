package io.sybera.qwing.ui.screens.chats;

/**
 * Holds the class name used as the lazy map key for {@link CreateGroupViewModel}.
 */
public final class CreateGroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal CreateGroupViewModel's fully qualified name, or the key lookup fails.
   */
  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.chats.CreateGroupViewModel";

  static CreateGroupViewModel keepFieldType;
}
