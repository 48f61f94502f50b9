/*
 * Builds ChatListViewModel instances for Dagger from six providers, one for each constructor
 * dependency. The static create() makes a factory over those providers, and each get() takes one
 * value from every provider and hands them to newInstance, which calls the constructor.
 * newInstance() can also be called directly with objects that are already built, when no providers
 * are involved.
 */
package io.sybera.qwing.ui.screens.chats;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.remote.SignalingSocket;
import io.sybera.qwing.data.repository.CallRepository;
import io.sybera.qwing.data.repository.MessengerRepository;
import io.sybera.qwing.p2p.DecoyTrafficManager;
import io.sybera.qwing.p2p.P2PMessagingManager;

public final class ChatListViewModel_Factory implements Factory<ChatListViewModel> {
  /**
   * Each provider field is final and set once in the constructor, and the factory keeps no other
   * state, so one factory can serve any number of get() calls.
   */
  private final Provider<MessengerRepository> messengerRepoProvider;

  private final Provider<SignalingSocket> signalingProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  private final Provider<DecoyTrafficManager> decoyTrafficProvider;

  private final Provider<P2PMessagingManager> p2pMessagingProvider;

  private final Provider<CallRepository> callRepoProvider;

  public ChatListViewModel_Factory(Provider<MessengerRepository> messengerRepoProvider,
      Provider<SignalingSocket> signalingProvider, Provider<SecurePrefs> securePrefsProvider,
      Provider<DecoyTrafficManager> decoyTrafficProvider,
      Provider<P2PMessagingManager> p2pMessagingProvider,
      Provider<CallRepository> callRepoProvider) {
    this.messengerRepoProvider = messengerRepoProvider;
    this.signalingProvider = signalingProvider;
    this.securePrefsProvider = securePrefsProvider;
    this.decoyTrafficProvider = decoyTrafficProvider;
    this.p2pMessagingProvider = p2pMessagingProvider;
    this.callRepoProvider = callRepoProvider;
  }

  @Override
  public ChatListViewModel get() {
    // Every call constructs a new ChatListViewModel and asks all six providers again, in the
    // constructor's parameter order; Java evaluates the arguments before the call, so a provider
    // that throws stops construction before the constructor runs.
    return newInstance(messengerRepoProvider.get(), signalingProvider.get(), securePrefsProvider.get(), decoyTrafficProvider.get(), p2pMessagingProvider.get(), callRepoProvider.get());
  }

  public static ChatListViewModel_Factory create(
      Provider<MessengerRepository> messengerRepoProvider,
      Provider<SignalingSocket> signalingProvider, Provider<SecurePrefs> securePrefsProvider,
      Provider<DecoyTrafficManager> decoyTrafficProvider,
      Provider<P2PMessagingManager> p2pMessagingProvider,
      Provider<CallRepository> callRepoProvider) {
    return new ChatListViewModel_Factory(messengerRepoProvider, signalingProvider, securePrefsProvider, decoyTrafficProvider, p2pMessagingProvider, callRepoProvider);
  }

  /**
   * newInstance is the only place here that calls the ChatListViewModel constructor, so a change
   * to that constructor means this argument list, the provider fields and create() must all change
   * together.
   */
  public static ChatListViewModel newInstance(MessengerRepository messengerRepo,
      SignalingSocket signaling, SecurePrefs securePrefs, DecoyTrafficManager decoyTraffic,
      P2PMessagingManager p2pMessaging, CallRepository callRepo) {
    return new ChatListViewModel(messengerRepo, signaling, securePrefs, decoyTraffic, p2pMessaging, callRepo);
  }
}
