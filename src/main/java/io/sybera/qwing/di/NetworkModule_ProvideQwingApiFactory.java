/*
 * Supplies the QwingApi by fetching a Retrofit instance from its provider and letting the
 * NetworkModule singleton build the API from it.
 */
package io.sybera.qwing.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.sybera.qwing.data.remote.QwingApi;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideQwingApiFactory implements Factory<QwingApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideQwingApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public QwingApi get() {
    return provideQwingApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideQwingApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideQwingApiFactory(retrofitProvider);
  }

  public static QwingApi provideQwingApi(Retrofit retrofit) {
    // The null check makes a module method that returns null fail at injection, before any network
    // call is attempted through the API.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideQwingApi(retrofit));
  }
}
