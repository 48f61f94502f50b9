/*
 * Builds PrekeyReplenishManager objects for Dagger, passing each one the AuthRepository its stored
 * provider yields. Unlike the argument-free factories, create() makes a new factory per call
 * instead of sharing one.
 */
package io.sybera.qwing.data;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.repository.AuthRepository;

public final class PrekeyReplenishManager_Factory implements Factory<PrekeyReplenishManager> {
  private final Provider<AuthRepository> authRepoProvider;

  public PrekeyReplenishManager_Factory(Provider<AuthRepository> authRepoProvider) {
    this.authRepoProvider = authRepoProvider;
  }

  @Override
  public PrekeyReplenishManager get() {
    // The repository is fetched per get(). Whether callers share one AuthRepository therefore
    // depends on how the provider is scoped.
    return newInstance(authRepoProvider.get());
  }

  public static PrekeyReplenishManager_Factory create(
      Provider<AuthRepository> authRepoProvider) {
    return new PrekeyReplenishManager_Factory(authRepoProvider);
  }

  public static PrekeyReplenishManager newInstance(AuthRepository authRepo) {
    return new PrekeyReplenishManager(authRepo);
  }
}
