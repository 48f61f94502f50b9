package io.sybera.qwing.ui.screens.chats;

/**
 * Holds the class name used as the lazy map key for {@link JoinGroupViewModel}.
 */
public final class JoinGroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal JoinGroupViewModel's fully qualified name, or the key lookup fails.
   */
  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.chats.JoinGroupViewModel";

  static JoinGroupViewModel keepFieldType;
}
