package io.sybera.qwing.di

import android.content.Context
import coil.ImageLoader
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.sybera.qwing.BuildConfig
import io.sybera.qwing.data.remote.AuthInterceptor
import io.sybera.qwing.data.remote.CertPins
import io.sybera.qwing.data.remote.QwingApi
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The server setting: with the system property `qwing.server` set (e.g. http://127.0.0.1:8080),
 * [url] keeps its path but goes to that server (ws:// for a WebSocket URL); without it [url] stays.
 */
fun serverUrl(url: String): String {
    val server = System.getProperty("qwing.server")?.trimEnd('/') ?: return url
    val base = if (url.startsWith("ws")) server.replaceFirst("http", "ws") else server
    return "$base/${url.substringAfter("://").substringAfter('/', "")}"
}

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    /** Every call carries the bearer token; the API hosts are pinned when PIN_CERTIFICATES is set. */
    @Provides
    @Singleton
    fun provideOkHttpClient(authInterceptor: AuthInterceptor): OkHttpClient {
        val builder = OkHttpClient.Builder().addInterceptor(authInterceptor)
        if (BuildConfig.PIN_CERTIFICATES) {
            builder.certificatePinner(CertPins.apiPinner())
        }
        return builder.build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient, gson: Gson): Retrofit =
        Retrofit.Builder()
            .baseUrl(serverUrl("https://${BuildConfig.API_HOST}/api/v1/"))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

    @Provides
    @Singleton
    fun provideQwingApi(retrofit: Retrofit): QwingApi = retrofit.create(QwingApi::class.java)

    @Provides
    @Singleton
    fun provideImageLoader(@ApplicationContext ctx: Context, client: OkHttpClient): ImageLoader =
        ImageLoader.Builder(ctx).okHttpClient(client).build()
}
