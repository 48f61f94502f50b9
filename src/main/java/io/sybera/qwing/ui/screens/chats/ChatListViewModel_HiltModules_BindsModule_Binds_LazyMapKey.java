package io.sybera.qwing.ui.screens.chats;

/**
 * Holds the class name used as the lazy map key for {@link ChatListViewModel}.
 */
public final class ChatListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal ChatListViewModel's fully qualified name. A rename that leaves this string
   * unchanged breaks the lookup.
   */
  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.chats.ChatListViewModel";

  static ChatListViewModel keepFieldType;
}
