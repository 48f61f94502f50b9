/*
 * Supplies a Coil ImageLoader by fetching a Context and an OkHttpClient from their providers and
 * passing both to the NetworkModule singleton. Every get() asks both providers again and calls the
 * module again.
 */
package io.sybera.qwing.di;

import android.content.Context;

import coil.ImageLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideImageLoaderFactory implements Factory<ImageLoader> {
  private final Provider<Context> ctxProvider;

  private final Provider<OkHttpClient> clientProvider;

  public NetworkModule_ProvideImageLoaderFactory(Provider<Context> ctxProvider,
      Provider<OkHttpClient> clientProvider) {
    this.ctxProvider = ctxProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public ImageLoader get() {
    // The context provider is read before the client provider, matching the parameter order of
    // provideImageLoader.
    return provideImageLoader(ctxProvider.get(), clientProvider.get());
  }

  public static NetworkModule_ProvideImageLoaderFactory create(Provider<Context> ctxProvider,
      Provider<OkHttpClient> clientProvider) {
    return new NetworkModule_ProvideImageLoaderFactory(ctxProvider, clientProvider);
  }

  public static ImageLoader provideImageLoader(Context ctx, OkHttpClient client) {
    // If the module returns null, checkNotNullFromProvides throws right here, so consumers never
    // receive a null loader.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideImageLoader(ctx, client));
  }
}
