/*
 * Builds MessengerRepository objects for dependency injection from eleven providers. They range
 * from the API, crypto, session and storage objects to the P2P messaging manager, the vault and
 * contact repositories, a DeliveryTokenDao, an OfflineQueue and the application context. The
 * constructor only stores the providers, so creating the factory resolves nothing. Then get()
 * pulls one value from each in declaration order and passes them to newInstance, producing a new
 * repository per call. Two of the inputs are themselves repositories, so one get() here also
 * requests a VaultRepository and a ContactRepository from their providers.
 */
package io.sybera.qwing.data.repository;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.crypto.CryptoProvider;
import io.sybera.qwing.crypto.SessionManager;
import io.sybera.qwing.data.local.OfflineQueue;
import io.sybera.qwing.data.local.QwingDatabase;
import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.local.dao.DeliveryTokenDao;
import io.sybera.qwing.data.remote.QwingApi;
import io.sybera.qwing.p2p.P2PMessagingManager;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MessengerRepository_Factory implements Factory<MessengerRepository> {
  private final Provider<QwingApi> apiProvider;

  private final Provider<CryptoProvider> cryptoProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  private final Provider<QwingDatabase> dbProvider;

  private final Provider<P2PMessagingManager> p2pMessagingProvider;

  private final Provider<VaultRepository> vaultRepoProvider;

  private final Provider<DeliveryTokenDao> deliveryTokenDaoProvider;

  private final Provider<OfflineQueue> offlineQueueProvider;

  private final Provider<ContactRepository> contactRepoProvider;

  private final Provider<Context> appContextProvider;

  // Stores references only; no provider is called here, which keeps factory creation cheap even
  // with this long dependency list.
  public MessengerRepository_Factory(Provider<QwingApi> apiProvider,
      Provider<CryptoProvider> cryptoProvider, Provider<SessionManager> sessionManagerProvider,
      Provider<SecurePrefs> securePrefsProvider, Provider<QwingDatabase> dbProvider,
      Provider<P2PMessagingManager> p2pMessagingProvider,
      Provider<VaultRepository> vaultRepoProvider,
      Provider<DeliveryTokenDao> deliveryTokenDaoProvider,
      Provider<OfflineQueue> offlineQueueProvider,
      Provider<ContactRepository> contactRepoProvider, Provider<Context> appContextProvider) {
    this.apiProvider = apiProvider;
    this.cryptoProvider = cryptoProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.securePrefsProvider = securePrefsProvider;
    this.dbProvider = dbProvider;
    this.p2pMessagingProvider = p2pMessagingProvider;
    this.vaultRepoProvider = vaultRepoProvider;
    this.deliveryTokenDaoProvider = deliveryTokenDaoProvider;
    this.offlineQueueProvider = offlineQueueProvider;
    this.contactRepoProvider = contactRepoProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public MessengerRepository get() {
    // Resolution runs left to right, so the API provider is queried first and the application
    // context last; an exception from any provider ends get() before the constructor runs.
    return newInstance(apiProvider.get(), cryptoProvider.get(), sessionManagerProvider.get(), securePrefsProvider.get(), dbProvider.get(), p2pMessagingProvider.get(), vaultRepoProvider.get(), deliveryTokenDaoProvider.get(), offlineQueueProvider.get(), contactRepoProvider.get(), appContextProvider.get());
  }

  public static MessengerRepository_Factory create(Provider<QwingApi> apiProvider,
      Provider<CryptoProvider> cryptoProvider, Provider<SessionManager> sessionManagerProvider,
      Provider<SecurePrefs> securePrefsProvider, Provider<QwingDatabase> dbProvider,
      Provider<P2PMessagingManager> p2pMessagingProvider,
      Provider<VaultRepository> vaultRepoProvider,
      Provider<DeliveryTokenDao> deliveryTokenDaoProvider,
      Provider<OfflineQueue> offlineQueueProvider,
      Provider<ContactRepository> contactRepoProvider, Provider<Context> appContextProvider) {
    // Mirrors the constructor's eleven parameters in the same order, so the two lists and
    // newInstance must be changed together.
    return new MessengerRepository_Factory(apiProvider, cryptoProvider, sessionManagerProvider, securePrefsProvider, dbProvider, p2pMessagingProvider, vaultRepoProvider, deliveryTokenDaoProvider, offlineQueueProvider, contactRepoProvider, appContextProvider);
  }

  public static MessengerRepository newInstance(QwingApi api, CryptoProvider crypto,
      SessionManager sessionManager, SecurePrefs securePrefs, QwingDatabase db,
      P2PMessagingManager p2pMessaging, VaultRepository vaultRepo,
      DeliveryTokenDao deliveryTokenDao, OfflineQueue offlineQueue,
      ContactRepository contactRepo, Context appContext) {
    // All eleven parameters have distinct types, so a mistaken order here cannot compile; the
    // context arrives last, as appContext.
    return new MessengerRepository(api, crypto, sessionManager, securePrefs, db, p2pMessaging, vaultRepo, deliveryTokenDao, offlineQueue, contactRepo, appContext);
  }
}
