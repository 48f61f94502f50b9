/*
 * Supplies CreateGroupViewModel to Dagger from a single MessengerRepository provider. get()
 * fetches the repository and passes it to newInstance, which calls the constructor, so each get()
 * returns a new view model.
 */
package io.sybera.qwing.ui.screens.chats;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.repository.MessengerRepository;

public final class CreateGroupViewModel_Factory implements Factory<CreateGroupViewModel> {
  private final Provider<MessengerRepository> messengerRepoProvider;

  public CreateGroupViewModel_Factory(Provider<MessengerRepository> messengerRepoProvider) {
    this.messengerRepoProvider = messengerRepoProvider;
  }

  @Override
  public CreateGroupViewModel get() {
    return newInstance(messengerRepoProvider.get());
  }

  /**
   * create() does the same as the public constructor and is the static way to obtain a factory.
   */
  public static CreateGroupViewModel_Factory create(
      Provider<MessengerRepository> messengerRepoProvider) {
    return new CreateGroupViewModel_Factory(messengerRepoProvider);
  }

  public static CreateGroupViewModel newInstance(MessengerRepository messengerRepo) {
    return new CreateGroupViewModel(messengerRepo);
  }
}
