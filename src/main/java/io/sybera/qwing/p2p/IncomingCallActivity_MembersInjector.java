/*
 * Fills three fields on an existing IncomingCallActivity rather than constructing it, since the
 * activity is created by the platform. injectMembers pulls the call repository, secure prefs and
 * messenger repository from their providers in that order and assigns each through a static
 * helper. Because the helpers write the fields directly from another class, those fields cannot be
 * private in the activity.
 */
package io.sybera.qwing.p2p;

import dagger.MembersInjector;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.repository.CallRepository;
import io.sybera.qwing.data.repository.MessengerRepository;

public final class IncomingCallActivity_MembersInjector implements MembersInjector<IncomingCallActivity> {
  private final Provider<CallRepository> callRepositoryProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  private final Provider<MessengerRepository> messengerRepositoryProvider;

  public IncomingCallActivity_MembersInjector(Provider<CallRepository> callRepositoryProvider,
      Provider<SecurePrefs> securePrefsProvider,
      Provider<MessengerRepository> messengerRepositoryProvider) {
    this.callRepositoryProvider = callRepositoryProvider;
    this.securePrefsProvider = securePrefsProvider;
    this.messengerRepositoryProvider = messengerRepositoryProvider;
  }

  public static MembersInjector<IncomingCallActivity> create(
      Provider<CallRepository> callRepositoryProvider, Provider<SecurePrefs> securePrefsProvider,
      Provider<MessengerRepository> messengerRepositoryProvider) {
    return new IncomingCallActivity_MembersInjector(callRepositoryProvider, securePrefsProvider, messengerRepositoryProvider);
  }

  @Override
  public void injectMembers(IncomingCallActivity instance) {
    // Nothing here guards against a second call: running injectMembers again overwrites all three
    // fields with fresh provider results.
    injectCallRepository(instance, callRepositoryProvider.get());
    injectSecurePrefs(instance, securePrefsProvider.get());
    injectMessengerRepository(instance, messengerRepositoryProvider.get());
  }

  /**
   * The static setters let a single field be assigned without a provider, for example from a
   * component that already holds the value.
   */
  public static void injectCallRepository(IncomingCallActivity instance,
      CallRepository callRepository) {
    instance.callRepository = callRepository;
  }

  public static void injectSecurePrefs(IncomingCallActivity instance, SecurePrefs securePrefs) {
    instance.securePrefs = securePrefs;
  }

  public static void injectMessengerRepository(IncomingCallActivity instance,
      MessengerRepository messengerRepository) {
    instance.messengerRepository = messengerRepository;
  }
}
