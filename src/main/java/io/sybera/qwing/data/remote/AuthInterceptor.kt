package io.sybera.qwing.data.remote

import android.util.Log
import com.google.gson.Gson
import io.sybera.qwing.BuildConfig
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.di.serverUrl
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

private const val TAG = "AuthInterceptor"

/**
 * OkHttp interceptor that adds the Authorization: Bearer header to every request.
 * When a 401 is received, attempts to refresh the token once and retry.
 */
@Singleton
class AuthInterceptor @Inject constructor(
    private val securePrefs: SecurePrefs
) : Interceptor {

    var baseUrl: String = serverUrl("https://api-staging.messenger.example/api/v1/")

    /** Called when refresh fails */
    var onAuthExpired: (() -> Unit)? = null

    /** Current bearer token from SecurePrefs */
    val accessToken: String?
        get() = securePrefs.accessToken

    private val gson = Gson()

    /**
     * Mutex ensures only one token refresh runs at a time.
     */
    private val refreshMutex = Mutex()

    /**
     * Timestamp of the last refresh attempt. If a refresh was attempted
     * within the last [refreshCooldownMs], further attempts are skipped.
     */
    @Volatile
    private var lastRefreshAttemptMs: Long = 0L
    private val refreshCooldownMs = 30_000L // 30 seconds between refresh bursts

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = securePrefs.accessToken

        val request = if (token != null) {
            chain.request().newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            // Requests without a stored token go out unauthenticated, and a 401 on them skips
            // refresh.
            chain.request()
        }

        val response = chain.proceed(request)

        // On 401, attempt one token refresh then retry.
        // The mutex prevents multiple concurrent interceptors from each
        // firing their own refresh calls — only the first acquires the lock
        // and actually refreshes; the rest pick up the result.
        if (response.code == 401 && token != null) {
            // Blocks the OkHttp thread until the refresh finishes, so the retry below can use the
            // new token synchronously.
            val newToken = runBlocking(Dispatchers.IO) {
                refreshMutex.withLock {
                    // Re-read the token — another thread may have already refreshed it
                    val currentToken = securePrefs.accessToken
                    // A different, non-null stored token means another caller refreshed while this
                    // one waited, so it is reused without calling the server.
                    if (currentToken != null &&
                        !MessageDigest.isEqual(
                            currentToken.toByteArray(Charsets.UTF_8),
                            token.toByteArray(Charsets.UTF_8)
                        )
                    ) {
                        // Token was already refreshed by another thread — use it
                        return@withLock currentToken
                    }
                    // Check cooldown before attempting another refresh
                    val now = System.currentTimeMillis()
                    // Example: last attempt at 10_000 ms, now 25_000 ms, gap 15_000 < 30_000, so
                    // no server call; whatever token is stored, possibly null, is returned.
                    if (now - lastRefreshAttemptMs < refreshCooldownMs) {
                        Log.w(TAG, "Token refresh rate-limited (cooldown ${refreshCooldownMs}ms)")
                        return@withLock securePrefs.accessToken
                    }
                    // Stamped before the call, so a refresh that fails or throws still starts the
                    // cooldown.
                    lastRefreshAttemptMs = now
                    tryRefreshToken()
                }
            }
            if (newToken != null) {
                // Rebuilt from the original request so the header replaces the expired token.
                val newRequest = chain.request().newBuilder()
                    .header("Authorization", "Bearer $newToken")
                    .build()
                response.close()
                // A second 401 on this retry is returned as-is and never triggers another refresh.
                return chain.proceed(newRequest)
            } else {
                // Refresh failed
                onAuthExpired?.invoke()
            }
        }

        return response
    }

    /**
     * Attempt to refresh the access token using the stored refresh token.
     * IMPORTANT: calls the server directly via its own OkHttpClient to avoid
     * recursion through this interceptor.
     */
    private fun tryRefreshToken(): String? {
        val refreshToken = securePrefs.refreshToken
        if (refreshToken == null) {
            Log.w(TAG, "No refresh token available")
            return null
        }

        return try {
            val body = gson.toJson(RefreshTokenRequest(refreshToken))
            val request = Request.Builder()
                .url("${baseUrl}auth/refresh")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()

            // Use a plain OkHttpClient so we don't recurse into this interceptor.
            // Apply certificate pinning when enabled.
            val clientBuilder = OkHttpClient.Builder()
            if (BuildConfig.PIN_CERTIFICATES) {
                clientBuilder.certificatePinner(CertPins.apiPinner())
            }
            // Built without this app's interceptors, so the refresh call cannot re-enter this one.
            val clean = clientBuilder.build()
            val response = clean.newCall(request).execute()

            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    val verifyResponse = gson.fromJson(responseBody, VerifyResponse::class.java)
                    securePrefs.accessToken = verifyResponse.accessToken
                    // The refresh token is replaced too, so the old one is not sent again.
                    securePrefs.refreshToken = verifyResponse.refreshToken
                    Log.d(TAG, "Token refreshed successfully")
                    verifyResponse.accessToken
                } else {
                    Log.e(TAG, "Refresh response body was null")
                    null
                }
            } else {
                Log.e(TAG, "Token refresh failed with status ${response.code}")
                response.close()
                // Only a non-2xx status clears the tokens; a null body or an exception leaves them
                // stored.
                securePrefs.clearTokens()
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Token refresh failed: ${e.message}")
            null
        }
    }
}
