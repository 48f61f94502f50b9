/*
 * Wraps KeyModule.provide() as a Dagger Factory for ChatListViewModel's key set entry. create()
 * always returns one shared instance, held in a nested class that loads on first use, and get()
 * boxes the boolean result.
 */
package io.sybera.qwing.ui.screens.chats;

import dagger.internal.Factory;

public final class ChatListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ChatListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ChatListViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ChatListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ChatListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
