/*
 * Exposes CreateGroupViewModel's key set entry as a Dagger Factory by delegating to
 * KeyModule.provide(). create() returns the same instance every time, kept in a holder class that
 * loads on first use, and get() boxes the boolean it receives.
 */
package io.sybera.qwing.ui.screens.chats;

import dagger.internal.Factory;

public final class CreateGroupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CreateGroupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CreateGroupViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final CreateGroupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CreateGroupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
