/*
 * Builds OnboardingViewModel instances for Dagger. The factory keeps a provider for AuthRepository
 * and one for SecurePrefs. Each get() call pulls one value from each provider and passes both to
 * newInstance, which calls the constructor. create() wires a factory from the two providers, and
 * newInstance() can also be called directly with ready objects.
 */
package io.sybera.qwing.ui.screens.onboarding;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.repository.AuthRepository;

public final class OnboardingViewModel_Factory implements Factory<OnboardingViewModel> {
  private final Provider<AuthRepository> authRepoProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  public OnboardingViewModel_Factory(Provider<AuthRepository> authRepoProvider,
      Provider<SecurePrefs> securePrefsProvider) {
    this.authRepoProvider = authRepoProvider;
    this.securePrefsProvider = securePrefsProvider;
  }

  @Override
  public OnboardingViewModel get() {
    // The providers are read on every call rather than in the constructor, so the factory itself
    // holds no dependency objects.
    return newInstance(authRepoProvider.get(), securePrefsProvider.get());
  }

  public static OnboardingViewModel_Factory create(Provider<AuthRepository> authRepoProvider,
      Provider<SecurePrefs> securePrefsProvider) {
    return new OnboardingViewModel_Factory(authRepoProvider, securePrefsProvider);
  }

  public static OnboardingViewModel newInstance(AuthRepository authRepo, SecurePrefs securePrefs) {
    return new OnboardingViewModel(authRepo, securePrefs);
  }
}
