/*
 * Builds ContactsViewModel instances for Dagger. The constructor stores one provider per
 * dependency. get pulls a value from each provider at call time and hands both to newInstance,
 * which calls the ContactsViewModel constructor.
 */
package io.sybera.qwing.ui.screens.contacts;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.repository.ContactRepository;
import io.sybera.qwing.data.repository.MessengerRepository;

public final class ContactsViewModel_Factory implements Factory<ContactsViewModel> {
  private final Provider<ContactRepository> contactRepoProvider;

  private final Provider<MessengerRepository> messengerRepoProvider;

  public ContactsViewModel_Factory(Provider<ContactRepository> contactRepoProvider,
      Provider<MessengerRepository> messengerRepoProvider) {
    this.contactRepoProvider = contactRepoProvider;
    this.messengerRepoProvider = messengerRepoProvider;
  }

  @Override
  public ContactsViewModel get() {
    // Both providers are read on every call, so each get builds a new view model. The argument
    // order must match newInstance and the ContactsViewModel constructor.
    return newInstance(contactRepoProvider.get(), messengerRepoProvider.get());
  }

  public static ContactsViewModel_Factory create(
      Provider<ContactRepository> contactRepoProvider,
      Provider<MessengerRepository> messengerRepoProvider) {
    return new ContactsViewModel_Factory(contactRepoProvider, messengerRepoProvider);
  }

  public static ContactsViewModel newInstance(ContactRepository contactRepo,
      MessengerRepository messengerRepo) {
    return new ContactsViewModel(contactRepo, messengerRepo);
  }
}
