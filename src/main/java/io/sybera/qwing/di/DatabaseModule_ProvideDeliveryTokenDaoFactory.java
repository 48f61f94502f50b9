/*
 * Supplies the DeliveryTokenDao by fetching a QwingDatabase from its provider and handing it to
 * the DatabaseModule singleton. The DAO is derived from the database rather than constructed here.
 */
package io.sybera.qwing.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.QwingDatabase;
import io.sybera.qwing.data.local.dao.DeliveryTokenDao;

public final class DatabaseModule_ProvideDeliveryTokenDaoFactory implements Factory<DeliveryTokenDao> {
  private final Provider<QwingDatabase> dbProvider;

  public DatabaseModule_ProvideDeliveryTokenDaoFactory(Provider<QwingDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public DeliveryTokenDao get() {
    return provideDeliveryTokenDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideDeliveryTokenDaoFactory create(
      Provider<QwingDatabase> dbProvider) {
    return new DatabaseModule_ProvideDeliveryTokenDaoFactory(dbProvider);
  }

  public static DeliveryTokenDao provideDeliveryTokenDao(QwingDatabase db) {
    // checkNotNullFromProvides throws if the module method returns null, so a missing DAO fails
    // here at injection time instead of later at its first use.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideDeliveryTokenDao(db));
  }
}
