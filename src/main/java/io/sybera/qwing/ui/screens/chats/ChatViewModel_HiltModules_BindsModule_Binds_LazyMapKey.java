package io.sybera.qwing.ui.screens.chats;

/**
 * Holds the class name used as the lazy map key for {@link ChatViewModel}.
 */
public final class ChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal ChatViewModel's fully qualified name. Update it whenever the class moves or is
   * renamed.
   */
  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.chats.ChatViewModel";

  static ChatViewModel keepFieldType;
}
