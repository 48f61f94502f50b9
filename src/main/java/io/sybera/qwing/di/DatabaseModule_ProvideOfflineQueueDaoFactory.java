/*
 * Supplies the OfflineQueueDao by fetching a QwingDatabase from its provider and asking the
 * DatabaseModule singleton to derive the DAO from it.
 */
package io.sybera.qwing.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.QwingDatabase;
import io.sybera.qwing.data.local.dao.OfflineQueueDao;

public final class DatabaseModule_ProvideOfflineQueueDaoFactory implements Factory<OfflineQueueDao> {
  private final Provider<QwingDatabase> dbProvider;

  public DatabaseModule_ProvideOfflineQueueDaoFactory(Provider<QwingDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public OfflineQueueDao get() {
    return provideOfflineQueueDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideOfflineQueueDaoFactory create(
      Provider<QwingDatabase> dbProvider) {
    return new DatabaseModule_ProvideOfflineQueueDaoFactory(dbProvider);
  }

  public static OfflineQueueDao provideOfflineQueueDao(QwingDatabase db) {
    // A null result from the module method is turned into an immediate exception by
    // checkNotNullFromProvides rather than being handed to whoever asked for the DAO.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideOfflineQueueDao(db));
  }
}
