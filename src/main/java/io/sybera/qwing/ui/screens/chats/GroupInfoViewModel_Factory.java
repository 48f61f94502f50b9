/*
 * Creates GroupInfoViewModel for Dagger from a SavedStateHandle provider and a MessengerRepository
 * provider. get() takes a value from each provider and passes both to newInstance, which calls the
 * constructor, so every get() yields a new view model.
 */
package io.sybera.qwing.ui.screens.chats;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.repository.MessengerRepository;

public final class GroupInfoViewModel_Factory implements Factory<GroupInfoViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<MessengerRepository> messengerRepoProvider;

  public GroupInfoViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<MessengerRepository> messengerRepoProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.messengerRepoProvider = messengerRepoProvider;
  }

  @Override
  public GroupInfoViewModel get() {
    // The handle is fetched before the repository, to match the constructor's parameter order, and
    // both are requested again on each call.
    return newInstance(savedStateHandleProvider.get(), messengerRepoProvider.get());
  }

  public static GroupInfoViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<MessengerRepository> messengerRepoProvider) {
    return new GroupInfoViewModel_Factory(savedStateHandleProvider, messengerRepoProvider);
  }

  /**
   * newInstance accepts objects that are already built, so the view model can be made without
   * providers; its parameters must follow the constructor's order.
   */
  public static GroupInfoViewModel newInstance(SavedStateHandle savedStateHandle,
      MessengerRepository messengerRepo) {
    return new GroupInfoViewModel(savedStateHandle, messengerRepo);
  }
}
