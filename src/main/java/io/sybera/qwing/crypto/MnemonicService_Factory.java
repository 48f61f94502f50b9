/*
 * Supplies MnemonicService objects to Dagger: create() always returns one shared factory, and each
 * get() builds a new MnemonicService through newInstance().
 */
package io.sybera.qwing.crypto;

import dagger.internal.Factory;

public final class MnemonicService_Factory implements Factory<MnemonicService> {
  @Override
  public MnemonicService get() {
    return newInstance();
  }

  public static MnemonicService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MnemonicService newInstance() {
    return new MnemonicService();
  }

  /**
   * The holder class is initialized on the first create() call, which lazily builds the single
   * factory without any locking.
   */
  private static final class InstanceHolder {
    static final MnemonicService_Factory INSTANCE = new MnemonicService_Factory();
  }
}
