/*
 * Creates CallViewModel objects for Dagger from four providers: the SavedStateHandle, the call and
 * messenger repositories, and the WebRTCManager. get reads each provider in the constructor's
 * parameter order and hands the results to newInstance, which calls the constructor directly.
 * create is the static entry point that wraps a set of providers in a new factory.
 */
package io.sybera.qwing.ui.screens.call;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.repository.CallRepository;
import io.sybera.qwing.data.repository.MessengerRepository;
import io.sybera.qwing.p2p.WebRTCManager;

public final class CallViewModel_Factory implements Factory<CallViewModel> {
  /**
   * The saved state arrives through a provider, like the other dependencies, so this factory holds
   * no handle of its own between calls.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<CallRepository> callRepoProvider;

  private final Provider<MessengerRepository> messengerRepoProvider;

  private final Provider<WebRTCManager> webrtcManagerProvider;

  public CallViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<CallRepository> callRepoProvider,
      Provider<MessengerRepository> messengerRepoProvider,
      Provider<WebRTCManager> webrtcManagerProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.callRepoProvider = callRepoProvider;
    this.messengerRepoProvider = messengerRepoProvider;
    this.webrtcManagerProvider = webrtcManagerProvider;
  }

  @Override
  public CallViewModel get() {
    // Each call reads all four providers again, so every CallViewModel gets whatever instances
    // those providers return at that moment.
    return newInstance(savedStateHandleProvider.get(), callRepoProvider.get(), messengerRepoProvider.get(), webrtcManagerProvider.get());
  }

  public static CallViewModel_Factory create(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<CallRepository> callRepoProvider,
      Provider<MessengerRepository> messengerRepoProvider,
      Provider<WebRTCManager> webrtcManagerProvider) {
    return new CallViewModel_Factory(savedStateHandleProvider, callRepoProvider, messengerRepoProvider, webrtcManagerProvider);
  }

  /**
   * newInstance does no provider lookup, so a caller can pass in concrete objects directly.
   */
  public static CallViewModel newInstance(SavedStateHandle savedStateHandle,
      CallRepository callRepo, MessengerRepository messengerRepo, WebRTCManager webrtcManager) {
    return new CallViewModel(savedStateHandle, callRepo, messengerRepo, webrtcManager);
  }
}
