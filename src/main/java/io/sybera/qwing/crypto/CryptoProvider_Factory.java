/*
 * Supplies CryptoProvider objects to Dagger: create() always hands back one shared factory, and
 * each get() builds a fresh CryptoProvider through newInstance().
 */
package io.sybera.qwing.crypto;

import dagger.internal.Factory;

public final class CryptoProvider_Factory implements Factory<CryptoProvider> {
  @Override
  public CryptoProvider get() {
    return newInstance();
  }

  public static CryptoProvider_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CryptoProvider newInstance() {
    return new CryptoProvider();
  }

  /**
   * The holder class is initialized only when create() first reads INSTANCE, so the shared factory
   * is built lazily without locking.
   */
  private static final class InstanceHolder {
    static final CryptoProvider_Factory INSTANCE = new CryptoProvider_Factory();
  }
}
