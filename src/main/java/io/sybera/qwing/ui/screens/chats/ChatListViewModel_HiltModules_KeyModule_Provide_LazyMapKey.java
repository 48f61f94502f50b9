package io.sybera.qwing.ui.screens.chats;

/**
 * Holds the class name used as the lazy map key for {@link ChatListViewModel}.
 */
public final class ChatListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal ChatListViewModel's fully qualified name, or the key lookup fails.
   */
  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.chats.ChatListViewModel";

  static ChatListViewModel keepFieldType;
}
