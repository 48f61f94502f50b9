/*
 * Builds SelfDestructCleanup objects for Dagger around a QwingDatabase taken from the stored
 * provider. newInstance() lets code pass the database directly.
 */
package io.sybera.qwing.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.QwingDatabase;

public final class SelfDestructCleanup_Factory implements Factory<SelfDestructCleanup> {
  private final Provider<QwingDatabase> dbProvider;

  public SelfDestructCleanup_Factory(Provider<QwingDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SelfDestructCleanup get() {
    // The database provider is queried on each call, so no database is obtained until a cleanup
    // object is actually requested.
    return newInstance(dbProvider.get());
  }

  public static SelfDestructCleanup_Factory create(Provider<QwingDatabase> dbProvider) {
    return new SelfDestructCleanup_Factory(dbProvider);
  }

  public static SelfDestructCleanup newInstance(QwingDatabase db) {
    return new SelfDestructCleanup(db);
  }
}
