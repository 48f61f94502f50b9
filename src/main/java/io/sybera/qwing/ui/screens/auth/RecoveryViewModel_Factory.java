/*
 * Supplies RecoveryViewModel objects to Dagger. On each get it asks its single AuthRepository
 * provider for a repository and passes it to the constructor through newInstance.
 */
package io.sybera.qwing.ui.screens.auth;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.repository.AuthRepository;

public final class RecoveryViewModel_Factory implements Factory<RecoveryViewModel> {
  private final Provider<AuthRepository> authRepoProvider;

  public RecoveryViewModel_Factory(Provider<AuthRepository> authRepoProvider) {
    this.authRepoProvider = authRepoProvider;
  }

  @Override
  public RecoveryViewModel get() {
    return newInstance(authRepoProvider.get());
  }

  /**
   * The constructor does the same thing as create, which only wraps the provider in a new factory.
   */
  public static RecoveryViewModel_Factory create(Provider<AuthRepository> authRepoProvider) {
    return new RecoveryViewModel_Factory(authRepoProvider);
  }

  /**
   * newInstance takes a repository directly and uses no provider, so a caller that already holds
   * one can build the ViewModel.
   */
  public static RecoveryViewModel newInstance(AuthRepository authRepo) {
    return new RecoveryViewModel(authRepo);
  }
}
