/*
 * Builds AuthViewModel objects for Dagger. The factory keeps an AuthRepository provider and a
 * QwingDatabase provider, and each get call pulls one value from each and passes both, in
 * constructor order, to newInstance.
 */
package io.sybera.qwing.ui.screens.auth;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.QwingDatabase;
import io.sybera.qwing.data.repository.AuthRepository;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<QwingDatabase> dbProvider;

  public AuthViewModel_Factory(Provider<AuthRepository> authRepoProvider,
      Provider<QwingDatabase> dbProvider) {
    this.authRepoProvider = authRepoProvider;
    this.dbProvider = dbProvider;
  }

  @Override
  public AuthViewModel get() {
    // Both providers are read on every call, not when the factory is built, so whether two
    // ViewModels share a repository or database is decided by those providers.
    return newInstance(authRepoProvider.get(), dbProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<AuthRepository> authRepoProvider,
      Provider<QwingDatabase> dbProvider) {
    return new AuthViewModel_Factory(authRepoProvider, dbProvider);
  }

  public static AuthViewModel newInstance(AuthRepository authRepo, QwingDatabase db) {
    return new AuthViewModel(authRepo, db);
  }
}
