/*
 * Fills five fields on an existing QwingFirebaseMessagingService: the API, secure prefs, call
 * repository, signaling socket and messenger repository. The service is constructed elsewhere, so
 * dependencies arrive by field assignment instead of through a constructor. injectMembers reads
 * the five providers in that order and hands each value to a static helper that writes the
 * matching field. The fields must therefore be visible to this class, which rules out private
 * fields.
 */
package io.sybera.qwing.p2p;

import dagger.MembersInjector;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.remote.QwingApi;
import io.sybera.qwing.data.remote.SignalingSocket;
import io.sybera.qwing.data.repository.CallRepository;
import io.sybera.qwing.data.repository.MessengerRepository;

public final class QwingFirebaseMessagingService_MembersInjector implements MembersInjector<QwingFirebaseMessagingService> {
  private final Provider<QwingApi> apiProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  private final Provider<CallRepository> callRepositoryProvider;

  private final Provider<SignalingSocket> signalingProvider;

  private final Provider<MessengerRepository> messengerRepositoryProvider;

  public QwingFirebaseMessagingService_MembersInjector(Provider<QwingApi> apiProvider,
      Provider<SecurePrefs> securePrefsProvider,
      Provider<CallRepository> callRepositoryProvider,
      Provider<SignalingSocket> signalingProvider,
      Provider<MessengerRepository> messengerRepositoryProvider) {
    this.apiProvider = apiProvider;
    this.securePrefsProvider = securePrefsProvider;
    this.callRepositoryProvider = callRepositoryProvider;
    this.signalingProvider = signalingProvider;
    this.messengerRepositoryProvider = messengerRepositoryProvider;
  }

  public static MembersInjector<QwingFirebaseMessagingService> create(
      Provider<QwingApi> apiProvider, Provider<SecurePrefs> securePrefsProvider,
      Provider<CallRepository> callRepositoryProvider,
      Provider<SignalingSocket> signalingProvider,
      Provider<MessengerRepository> messengerRepositoryProvider) {
    return new QwingFirebaseMessagingService_MembersInjector(apiProvider, securePrefsProvider, callRepositoryProvider, signalingProvider, messengerRepositoryProvider);
  }

  @Override
  public void injectMembers(QwingFirebaseMessagingService instance) {
    // The order of these calls only affects the order in which providers are queried. No field
    // depends on another being set first.
    injectApi(instance, apiProvider.get());
    injectSecurePrefs(instance, securePrefsProvider.get());
    injectCallRepository(instance, callRepositoryProvider.get());
    injectSignaling(instance, signalingProvider.get());
    // After this line all five fields are set. Code in the service that reads them before
    // injection would see their previous values instead.
    injectMessengerRepository(instance, messengerRepositoryProvider.get());
  }

  /**
   * The static helpers allow setting any one field on its own, for example to substitute a
   * different API or socket for a single instance.
   */
  public static void injectApi(QwingFirebaseMessagingService instance, QwingApi api) {
    instance.api = api;
  }

  public static void injectSecurePrefs(QwingFirebaseMessagingService instance,
      SecurePrefs securePrefs) {
    instance.securePrefs = securePrefs;
  }

  public static void injectCallRepository(QwingFirebaseMessagingService instance,
      CallRepository callRepository) {
    instance.callRepository = callRepository;
  }

  /**
   * The field is named signaling while the type is SignalingSocket. The helper writes it under
   * that name, so renaming the field means updating this assignment too.
   */
  public static void injectSignaling(QwingFirebaseMessagingService instance,
      SignalingSocket signaling) {
    instance.signaling = signaling;
  }

  public static void injectMessengerRepository(QwingFirebaseMessagingService instance,
      MessengerRepository messengerRepository) {
    instance.messengerRepository = messengerRepository;
  }
}
