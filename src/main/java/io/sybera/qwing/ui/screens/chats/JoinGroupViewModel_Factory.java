/*
 * Creates JoinGroupViewModel for Dagger from a SavedStateHandle provider and a MessengerRepository
 * provider. get() reads both providers and passes the values to newInstance, the only place here
 * that calls the constructor, so each get() produces a new view model.
 */
package io.sybera.qwing.ui.screens.chats;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.repository.MessengerRepository;

public final class JoinGroupViewModel_Factory implements Factory<JoinGroupViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<MessengerRepository> messengerRepoProvider;

  public JoinGroupViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<MessengerRepository> messengerRepoProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.messengerRepoProvider = messengerRepoProvider;
  }

  @Override
  public JoinGroupViewModel get() {
    // The SavedStateHandle comes first, as in the constructor, and both dependencies are requested
    // again on every call.
    return newInstance(savedStateHandleProvider.get(), messengerRepoProvider.get());
  }

  public static JoinGroupViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<MessengerRepository> messengerRepoProvider) {
    return new JoinGroupViewModel_Factory(savedStateHandleProvider, messengerRepoProvider);
  }

  /**
   * newInstance takes objects that are already built, so a caller can create the view model
   * directly; its argument order must match the JoinGroupViewModel constructor.
   */
  public static JoinGroupViewModel newInstance(SavedStateHandle savedStateHandle,
      MessengerRepository messengerRepo) {
    return new JoinGroupViewModel(savedStateHandle, messengerRepo);
  }
}
