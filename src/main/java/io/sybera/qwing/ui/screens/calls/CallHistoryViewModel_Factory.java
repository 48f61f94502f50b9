/*
 * Creates CallHistoryViewModel objects for Dagger. On each get it reads a CallLogDao and a
 * MessengerRepository from their providers and passes them to the constructor through newInstance.
 */
package io.sybera.qwing.ui.screens.calls;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.dao.CallLogDao;
import io.sybera.qwing.data.repository.MessengerRepository;

public final class CallHistoryViewModel_Factory implements Factory<CallHistoryViewModel> {
  private final Provider<CallLogDao> callLogDaoProvider;

  private final Provider<MessengerRepository> messengerRepoProvider;

  public CallHistoryViewModel_Factory(Provider<CallLogDao> callLogDaoProvider,
      Provider<MessengerRepository> messengerRepoProvider) {
    this.callLogDaoProvider = callLogDaoProvider;
    this.messengerRepoProvider = messengerRepoProvider;
  }

  @Override
  public CallHistoryViewModel get() {
    // The DAO is passed first and the repository second, matching the constructor's parameter
    // order.
    return newInstance(callLogDaoProvider.get(), messengerRepoProvider.get());
  }

  public static CallHistoryViewModel_Factory create(Provider<CallLogDao> callLogDaoProvider,
      Provider<MessengerRepository> messengerRepoProvider) {
    return new CallHistoryViewModel_Factory(callLogDaoProvider, messengerRepoProvider);
  }

  /**
   * newInstance is static and uses no provider, so callers can build the ViewModel from a DAO and
   * repository they already hold.
   */
  public static CallHistoryViewModel newInstance(CallLogDao callLogDao,
      MessengerRepository messengerRepo) {
    return new CallHistoryViewModel(callLogDao, messengerRepo);
  }
}
