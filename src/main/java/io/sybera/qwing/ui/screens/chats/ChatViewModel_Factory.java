/*
 * Constructs ChatViewModel for Dagger from ten dependencies, among them a SavedStateHandle, an
 * application Context and several repositories. A factory keeps one provider for each constructor
 * parameter. get() draws one value from each provider in parameter order and passes them to
 * newInstance, the only place here that calls the constructor. create() returns a new factory over
 * the given providers, and the factory holds no state besides them.
 */
package io.sybera.qwing.ui.screens.chats;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.local.dao.ConversationDao;
import io.sybera.qwing.data.remote.QwingApi;
import io.sybera.qwing.data.remote.SignalingSocket;
import io.sybera.qwing.data.repository.ContactRepository;
import io.sybera.qwing.data.repository.MessengerRepository;
import io.sybera.qwing.data.repository.VaultRepository;
import io.sybera.qwing.util.MediaCompressor;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  /**
   * The field order mirrors the constructor's parameter order, and get() follows that order when
   * it calls the providers in sequence.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<Context> appContextProvider;

  private final Provider<MessengerRepository> messengerRepoProvider;

  private final Provider<VaultRepository> vaultRepoProvider;

  private final Provider<ConversationDao> conversationDaoProvider;

  private final Provider<ContactRepository> contactRepoProvider;

  private final Provider<QwingApi> apiProvider;

  private final Provider<SignalingSocket> signalingProvider;

  private final Provider<MediaCompressor> mediaCompressorProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  /**
   * The constructor only stores the providers and calls none of them, so building the factory does
   * not create any dependency; values are first requested in get().
   */
  public ChatViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<Context> appContextProvider, Provider<MessengerRepository> messengerRepoProvider,
      Provider<VaultRepository> vaultRepoProvider,
      Provider<ConversationDao> conversationDaoProvider,
      Provider<ContactRepository> contactRepoProvider, Provider<QwingApi> apiProvider,
      Provider<SignalingSocket> signalingProvider,
      Provider<MediaCompressor> mediaCompressorProvider,
      Provider<SecurePrefs> securePrefsProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.appContextProvider = appContextProvider;
    this.messengerRepoProvider = messengerRepoProvider;
    this.vaultRepoProvider = vaultRepoProvider;
    this.conversationDaoProvider = conversationDaoProvider;
    this.contactRepoProvider = contactRepoProvider;
    this.apiProvider = apiProvider;
    this.signalingProvider = signalingProvider;
    this.mediaCompressorProvider = mediaCompressorProvider;
    this.securePrefsProvider = securePrefsProvider;
  }

  @Override
  public ChatViewModel get() {
    // Each call builds a new ChatViewModel and asks all ten providers again. The arguments are
    // evaluated left to right, so if a provider throws, the providers after it are not called and
    // the constructor never runs.
    return newInstance(savedStateHandleProvider.get(), appContextProvider.get(), messengerRepoProvider.get(), vaultRepoProvider.get(), conversationDaoProvider.get(), contactRepoProvider.get(), apiProvider.get(), signalingProvider.get(), mediaCompressorProvider.get(), securePrefsProvider.get());
  }

  public static ChatViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider, Provider<Context> appContextProvider,
      Provider<MessengerRepository> messengerRepoProvider,
      Provider<VaultRepository> vaultRepoProvider,
      Provider<ConversationDao> conversationDaoProvider,
      Provider<ContactRepository> contactRepoProvider, Provider<QwingApi> apiProvider,
      Provider<SignalingSocket> signalingProvider,
      Provider<MediaCompressor> mediaCompressorProvider,
      Provider<SecurePrefs> securePrefsProvider) {
    return new ChatViewModel_Factory(savedStateHandleProvider, appContextProvider, messengerRepoProvider, vaultRepoProvider, conversationDaoProvider, contactRepoProvider, apiProvider, signalingProvider, mediaCompressorProvider, securePrefsProvider);
  }

  /**
   * newInstance takes objects that are already built, so a caller can create the view model
   * without providers. The argument list must match the ChatViewModel constructor's parameter
   * order exactly, and any change to that constructor must be made here, in get() and in create()
   * together.
   */
  public static ChatViewModel newInstance(SavedStateHandle savedStateHandle, Context appContext,
      MessengerRepository messengerRepo, VaultRepository vaultRepo,
      ConversationDao conversationDao, ContactRepository contactRepo, QwingApi api,
      SignalingSocket signaling, MediaCompressor mediaCompressor, SecurePrefs securePrefs) {
    return new ChatViewModel(savedStateHandle, appContext, messengerRepo, vaultRepo, conversationDao, contactRepo, api, signaling, mediaCompressor, securePrefs);
  }
}
