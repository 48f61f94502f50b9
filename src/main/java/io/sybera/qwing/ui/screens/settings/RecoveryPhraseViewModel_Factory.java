/*
 * Builds RecoveryPhraseViewModel instances from one AuthRepository provider. Each get() call
 * resolves the provider and hands the repository to newInstance, which invokes the constructor.
 * create() wires the factory.
 */
package io.sybera.qwing.ui.screens.settings;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.repository.AuthRepository;

public final class RecoveryPhraseViewModel_Factory implements Factory<RecoveryPhraseViewModel> {
  private final Provider<AuthRepository> authRepoProvider;

  public RecoveryPhraseViewModel_Factory(Provider<AuthRepository> authRepoProvider) {
    this.authRepoProvider = authRepoProvider;
  }

  @Override
  public RecoveryPhraseViewModel get() {
    // A fresh lookup happens per call, and whether repositories are shared between view models
    // depends on the provider's binding.
    return newInstance(authRepoProvider.get());
  }

  public static RecoveryPhraseViewModel_Factory create(Provider<AuthRepository> authRepoProvider) {
    return new RecoveryPhraseViewModel_Factory(authRepoProvider);
  }

  public static RecoveryPhraseViewModel newInstance(AuthRepository authRepo) {
    return new RecoveryPhraseViewModel(authRepo);
  }
}
