/*
 * Builds ContactRepository objects for dependency injection from five providers: the API, the
 * database, crypto, secure preferences and the session manager. The constructor only stores them.
 * Then get() resolves each one in declaration order and passes the values to newInstance. Every
 * get() call returns a newly constructed repository, while the factory itself holds no repository
 * instance.
 */
package io.sybera.qwing.data.repository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.sybera.qwing.crypto.CryptoProvider;
import io.sybera.qwing.crypto.SessionManager;
import io.sybera.qwing.data.local.QwingDatabase;
import io.sybera.qwing.data.local.SecurePrefs;
import io.sybera.qwing.data.remote.QwingApi;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class ContactRepository_Factory implements Factory<ContactRepository> {
  private final Provider<QwingApi> apiProvider;

  private final Provider<QwingDatabase> dbProvider;

  private final Provider<CryptoProvider> cryptoProvider;

  private final Provider<SecurePrefs> securePrefsProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  public ContactRepository_Factory(Provider<QwingApi> apiProvider,
      Provider<QwingDatabase> dbProvider, Provider<CryptoProvider> cryptoProvider,
      Provider<SecurePrefs> securePrefsProvider,
      Provider<SessionManager> sessionManagerProvider) {
    this.apiProvider = apiProvider;
    this.dbProvider = dbProvider;
    this.cryptoProvider = cryptoProvider;
    this.securePrefsProvider = securePrefsProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public ContactRepository get() {
    // If a provider throws, the exception propagates from get() and the providers after it are not
    // called.
    return newInstance(apiProvider.get(), dbProvider.get(), cryptoProvider.get(), securePrefsProvider.get(), sessionManagerProvider.get());
  }

  public static ContactRepository_Factory create(Provider<QwingApi> apiProvider,
      Provider<QwingDatabase> dbProvider, Provider<CryptoProvider> cryptoProvider,
      Provider<SecurePrefs> securePrefsProvider,
      Provider<SessionManager> sessionManagerProvider) {
    // Static builder for the factory, equivalent to the public constructor with the same parameter
    // order.
    return new ContactRepository_Factory(apiProvider, dbProvider, cryptoProvider, securePrefsProvider, sessionManagerProvider);
  }

  public static ContactRepository newInstance(QwingApi api, QwingDatabase db,
      CryptoProvider crypto, SecurePrefs securePrefs, SessionManager sessionManager) {
    // The five parameter types are distinct, so passing dependencies in the wrong order fails to
    // compile.
    return new ContactRepository(api, db, crypto, securePrefs, sessionManager);
  }
}
