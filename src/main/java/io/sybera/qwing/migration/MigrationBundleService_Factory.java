/*
 * Builds a MigrationBundleService, which needs no dependencies. create() hands out one shared
 * factory, but get() still constructs a new service on every call.
 */
package io.sybera.qwing.migration;

import dagger.internal.Factory;

public final class MigrationBundleService_Factory implements Factory<MigrationBundleService> {
  @Override
  public MigrationBundleService get() {
    return newInstance();
  }

  public static MigrationBundleService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MigrationBundleService newInstance() {
    return new MigrationBundleService();
  }

  /**
   * The nested holder class is loaded only on first access, and JVM class initialization makes
   * INSTANCE a single shared object without explicit locking.
   */
  private static final class InstanceHolder {
    static final MigrationBundleService_Factory INSTANCE = new MigrationBundleService_Factory();
  }
}
