/*
 * Fills MainActivity's injected fields from nine providers handed over at construction.
 * injectMembers reads each provider in a fixed order and passes the result to a static setter for
 * that field. Seven fields get an object right away, while the CallRepository and QwingDatabase
 * fields get a Lazy wrapper, so those two are only built when the activity first calls get() on
 * them. The static setters write the fields directly, so the matching MainActivity fields cannot
 * be private, and each setter can also be called alone to set one field.
 */
package io.sybera.qwing;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

import io.sybera.qwing.crypto.CryptoProvider;
import io.sybera.qwing.data.local.QwingDatabase;
import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.remote.AuthInterceptor;
import io.sybera.qwing.data.remote.QwingApi;
import io.sybera.qwing.data.repository.AccountSealService;
import io.sybera.qwing.data.repository.AuthRepository;
import io.sybera.qwing.data.repository.CallRepository;
import io.sybera.qwing.util.UpdateChecker;

/**
 * One instance can serve every injection of MainActivity because it holds only the providers and
 * no per-activity state.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<SecurePrefs> securePrefsProvider;

  private final Provider<CryptoProvider> cryptoProvider;

  private final Provider<CallRepository> callRepositoryLazyProvider;

  private final Provider<QwingApi> apiProvider;

  private final Provider<QwingDatabase> dbLazyProvider;

  private final Provider<UpdateChecker> updateCheckerProvider;

  private final Provider<AuthInterceptor> authInterceptorProvider;

  private final Provider<AuthRepository> authRepositoryProvider;

  private final Provider<AccountSealService> accountSealServiceProvider;

  /**
   * Only stores the providers without calling them, so no dependency is created until
   * injectMembers runs.
   */
  public MainActivity_MembersInjector(Provider<SecurePrefs> securePrefsProvider,
      Provider<CryptoProvider> cryptoProvider,
      Provider<CallRepository> callRepositoryLazyProvider, Provider<QwingApi> apiProvider,
      Provider<QwingDatabase> dbLazyProvider, Provider<UpdateChecker> updateCheckerProvider,
      Provider<AuthInterceptor> authInterceptorProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<AccountSealService> accountSealServiceProvider) {
    this.securePrefsProvider = securePrefsProvider;
    this.cryptoProvider = cryptoProvider;
    this.callRepositoryLazyProvider = callRepositoryLazyProvider;
    this.apiProvider = apiProvider;
    this.dbLazyProvider = dbLazyProvider;
    this.updateCheckerProvider = updateCheckerProvider;
    this.authInterceptorProvider = authInterceptorProvider;
    this.authRepositoryProvider = authRepositoryProvider;
    this.accountSealServiceProvider = accountSealServiceProvider;
  }

  /**
   * Static factory equivalent to the constructor, with the same parameter order.
   */
  public static MembersInjector<MainActivity> create(
      Provider<SecurePrefs> securePrefsProvider, Provider<CryptoProvider> cryptoProvider,
      Provider<CallRepository> callRepositoryLazyProvider, Provider<QwingApi> apiProvider,
      Provider<QwingDatabase> dbLazyProvider, Provider<UpdateChecker> updateCheckerProvider,
      Provider<AuthInterceptor> authInterceptorProvider,
      Provider<AuthRepository> authRepositoryProvider,
      Provider<AccountSealService> accountSealServiceProvider) {
    return new MainActivity_MembersInjector(securePrefsProvider, cryptoProvider, callRepositoryLazyProvider, apiProvider, dbLazyProvider, updateCheckerProvider, authInterceptorProvider, authRepositoryProvider, accountSealServiceProvider);
  }

  /**
   * Each call asks every eager provider again, so whether two activities share an object depends
   * on the scope of the binding behind that provider, not on this class. securePrefs is fetched
   * first and accountSealService last, which matters only if creating one of them has side
   * effects.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    injectSecurePrefs(instance, securePrefsProvider.get());
    injectCrypto(instance, cryptoProvider.get());
    // DoubleCheck.lazy makes the first get() create the repository and later calls return that
    // same instance, with locking so two threads cannot both create it. A new Lazy is made per
    // injection, so separate activities share the value only if the binding itself is scoped.
    injectCallRepositoryLazy(instance, DoubleCheck.lazy(callRepositoryLazyProvider));
    injectApi(instance, apiProvider.get());
    // Same lazy wrapping as above, so building the QwingDatabase waits until the activity first
    // asks for it.
    injectDbLazy(instance, DoubleCheck.lazy(dbLazyProvider));
    injectUpdateChecker(instance, updateCheckerProvider.get());
    injectAuthInterceptor(instance, authInterceptorProvider.get());
    injectAuthRepository(instance, authRepositoryProvider.get());
    injectAccountSealService(instance, accountSealServiceProvider.get());
  }

  /**
   * Plain field assignment with no null check: a null argument leaves the field null.
   */
  public static void injectSecurePrefs(MainActivity instance, SecurePrefs securePrefs) {
    instance.securePrefs = securePrefs;
  }

  public static void injectCrypto(MainActivity instance, CryptoProvider crypto) {
    instance.crypto = crypto;
  }

  public static void injectCallRepositoryLazy(MainActivity instance,
      Lazy<CallRepository> callRepositoryLazy) {
    instance.callRepositoryLazy = callRepositoryLazy;
  }

  public static void injectApi(MainActivity instance, QwingApi api) {
    instance.api = api;
  }

  public static void injectDbLazy(MainActivity instance, Lazy<QwingDatabase> dbLazy) {
    instance.dbLazy = dbLazy;
  }

  public static void injectUpdateChecker(MainActivity instance, UpdateChecker updateChecker) {
    instance.updateChecker = updateChecker;
  }

  public static void injectAuthInterceptor(MainActivity instance, AuthInterceptor authInterceptor) {
    instance.authInterceptor = authInterceptor;
  }

  public static void injectAuthRepository(MainActivity instance, AuthRepository authRepository) {
    instance.authRepository = authRepository;
  }

  public static void injectAccountSealService(MainActivity instance,
      AccountSealService accountSealService) {
    instance.accountSealService = accountSealService;
  }
}
