/*
 * Builds OfflineQueue objects for Dagger, handing each one the OfflineQueueDao from its provider.
 * create() wraps the given provider in a new factory.
 */
package io.sybera.qwing.data.local;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.dao.OfflineQueueDao;

public final class OfflineQueue_Factory implements Factory<OfflineQueue> {
  private final Provider<OfflineQueueDao> daoProvider;

  public OfflineQueue_Factory(Provider<OfflineQueueDao> daoProvider) {
    this.daoProvider = daoProvider;
  }

  @Override
  public OfflineQueue get() {
    // The DAO is resolved lazily at each get(), so constructing this factory needs no database
    // access.
    return newInstance(daoProvider.get());
  }

  public static OfflineQueue_Factory create(Provider<OfflineQueueDao> daoProvider) {
    return new OfflineQueue_Factory(daoProvider);
  }

  public static OfflineQueue newInstance(OfflineQueueDao dao) {
    return new OfflineQueue(dao);
  }
}
