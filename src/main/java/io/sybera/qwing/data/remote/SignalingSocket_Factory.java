/*
 * Builds SignalingSocket objects for dependency injection. The constructor only stores three
 * providers, and each get() call pulls an OkHttpClient, an AuthInterceptor and a Gson from them
 * and constructs a new socket through newInstance.
 */
package io.sybera.qwing.data.remote;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SignalingSocket_Factory implements Factory<SignalingSocket> {
  // Providers are not queried until get() runs, so building the factory creates no dependency.
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<AuthInterceptor> authInterceptorProvider;

  private final Provider<Gson> gsonProvider;

  public SignalingSocket_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<AuthInterceptor> authInterceptorProvider, Provider<Gson> gsonProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.authInterceptorProvider = authInterceptorProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public SignalingSocket get() {
    return newInstance(okHttpClientProvider.get(), authInterceptorProvider.get(), gsonProvider.get());
  }

  public static SignalingSocket_Factory create(Provider<OkHttpClient> okHttpClientProvider,
      Provider<AuthInterceptor> authInterceptorProvider, Provider<Gson> gsonProvider) {
    return new SignalingSocket_Factory(okHttpClientProvider, authInterceptorProvider, gsonProvider);
  }

  // Shared by get() and by callers that already hold the three dependencies and want a socket
  // without going through providers.
  public static SignalingSocket newInstance(OkHttpClient okHttpClient,
      AuthInterceptor authInterceptor, Gson gson) {
    return new SignalingSocket(okHttpClient, authInterceptor, gson);
  }
}
