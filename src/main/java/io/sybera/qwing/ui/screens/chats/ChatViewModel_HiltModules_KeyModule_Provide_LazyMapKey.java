package io.sybera.qwing.ui.screens.chats;

/**
 * Holds the class name used as the lazy map key for {@link ChatViewModel}.
 */
public final class ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal ChatViewModel's fully qualified name, or the key lookup fails.
   */
  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.chats.ChatViewModel";

  static ChatViewModel keepFieldType;
}
