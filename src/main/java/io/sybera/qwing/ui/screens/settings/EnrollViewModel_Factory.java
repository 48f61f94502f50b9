/*
 * Builds EnrollViewModel instances from a single AuthRepository provider. get() resolves the
 * provider on each call and passes the result to newInstance, which calls the constructor.
 * create() is the static way to wire the factory.
 */
package io.sybera.qwing.ui.screens.settings;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.repository.AuthRepository;

public final class EnrollViewModel_Factory implements Factory<EnrollViewModel> {
  private final Provider<AuthRepository> authRepoProvider;

  public EnrollViewModel_Factory(Provider<AuthRepository> authRepoProvider) {
    this.authRepoProvider = authRepoProvider;
  }

  @Override
  public EnrollViewModel get() {
    // A new provider lookup happens on each call, so the provider's own binding decides whether
    // calls share a repository.
    return newInstance(authRepoProvider.get());
  }

  public static EnrollViewModel_Factory create(Provider<AuthRepository> authRepoProvider) {
    return new EnrollViewModel_Factory(authRepoProvider);
  }

  public static EnrollViewModel newInstance(AuthRepository authRepo) {
    return new EnrollViewModel(authRepo);
  }
}
