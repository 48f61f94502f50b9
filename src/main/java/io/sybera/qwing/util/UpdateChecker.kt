package io.sybera.qwing.util

import com.google.gson.Gson
import io.sybera.qwing.BuildConfig
import io.sybera.qwing.data.remote.CertPins
import io.sybera.qwing.di.serverUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CertificatePinner
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Reads the update manifest and offers the build it names when that build is newer than this
 * one. The server setting ([serverUrl]) may point it at another server; the committed update host
 * is pinned to [CertPins.UPDATE_HOST_LEAF] when certificates are pinned.
 */
@Singleton
class UpdateChecker @Inject constructor() {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .apply {
            if (BuildConfig.PIN_CERTIFICATES) certificatePinner(
                CertificatePinner.Builder()
                    .add(BuildConfig.UPDATE_MANIFEST_URL.toHttpUrl().host, CertPins.UPDATE_HOST_LEAF)
                    .build()
            )
        }
        .build()

    /** Null when this build is current or the manifest cannot be read. */
    suspend fun checkForUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(Request.Builder().url(serverUrl(BuildConfig.UPDATE_MANIFEST_URL)).build()).execute().use { response ->
                if (!response.isSuccessful) return@use null
                Gson().fromJson(response.body?.string(), UpdateInfo::class.java)
            }
        }.getOrNull()?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    }
}
