package io.sybera.qwing

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Bundle
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.HiltAndroidApp
import io.sybera.qwing.data.PrekeyReplenishManager
import io.sybera.qwing.data.SelfDestructCleanup
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.PushTokenRequest
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.data.repository.AuthRepository
import io.sybera.qwing.data.repository.CallRepository
import io.sybera.qwing.data.repository.MessengerRepository
import io.sybera.qwing.domain.model.CallPhase
import io.sybera.qwing.p2p.QwingConnectionService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import okhttp3.OkHttpClient

@HiltAndroidApp
class QwingApp : Hilt_QwingApp(), ImageLoaderFactory {
    companion object {
        private const val TAG = "QwingApp"
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the others. This scope is never
     * cancelled and lives for the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Provides the Hilt-managed Coil [ImageLoader] as the app-wide
     * singleton loader.
     */
    override fun newImageLoader(): ImageLoader =
        EntryPointAccessors.fromApplication(this, ImageLoaderEntryPoint::class.java)
            .imageLoader()

    @dagger.hilt.EntryPoint
    @dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent::class)
    interface ImageLoaderEntryPoint {
        fun imageLoader(): ImageLoader
    }

    override fun onCreate() {
        super.onCreate()
        val entryPoint = EntryPointAccessors.fromApplication(this, FcmEntryPoint::class.java)
        val securePrefs = entryPoint.securePrefs()

        // Migrations run before any other pref is read here, so the reads below see migrated
        // values.
        securePrefs.migrateRemoveLegacyPlaintextKeys()
        securePrefs.migrateChatBackgroundToStyle()

        // Firebase Crashlytics — honor the user's consent toggle.
        // When enabled, tag reports with a truncated user ID
        // (or "anon") instead of the full identity.
        val crashlytics = FirebaseCrashlytics.getInstance()
        // Set on every start so a change to the toggle takes effect. When off, no user ID or log
        // line is added.
        crashlytics.setCrashlyticsCollectionEnabled(securePrefs.crashReporting)
        if (securePrefs.crashReporting) {
            // Only the first 8 characters are sent, e.g. "abcdef123456" becomes "abcdef12". A null
            // or blank ID becomes "anon".
            crashlytics.setUserId(securePrefs.userId?.takeIf { it.isNotBlank() }?.take(8) ?: "anon")
            crashlytics.log("Qwing app started")
        }

        // When sealed, only these startup jobs are skipped. The lifecycle callback below can still
        // register the FCM token on the first activity start, and profile reconciliation still
        // runs.
        if (!securePrefs.sealed) {
            // Start the self-destruct cleanup collector so session list
            // and sidebar update when messages expire.
            val cleanupEntryPoint = EntryPointAccessors.fromApplication(
                this, CleanupEntryPoint::class.java
            )
            cleanupEntryPoint.selfDestructCleanup().start(appScope)
            // Per-bundle prekey auto-replenish.
            cleanupEntryPoint.prekeyReplenishManager().start(appScope)

            // Register FCM token with backend — no-op if not logged in.
            registerFcmTokenIfNeeded()
        }

        // Whenever the first activity starts (app comes to foreground),
        // ensure the FCM token is registered. This recovers from the case
        // where onCreate fires before the user logs in (token null → no-op),
        // and they log in while the app is still alive.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            private var startedActivities = 0
            override fun onActivityStarted(activity: Activity) {
                // Post-increment compares the old count, so registration runs only when the count
                // goes from 0 to 1, when the app returns to the foreground. Moving between
                // activities while one is still started does not trigger it again.
                if (startedActivities++ == 0) registerFcmTokenIfNeeded()
            }
            override fun onActivityStopped(activity: Activity) {
                // Keeps the count from going negative. A stray stop could otherwise push it below
                // zero, and the next start would then miss the 0 check.
                if (startedActivities > 0) startedActivities--
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })

        // Network change monitor — when Android reports a network
        // becoming available or lost, evict the OkHttp connection pool
        // and bounce the signaling WebSocket so we don't sit on
        // half-dead TCP connections pinned to the old source IP.
        registerNetworkChangeMonitor()

        // Register the Qwing PhoneAccount once at process start so
        // Android can surface the call UI for incoming calls.
        QwingConnectionService.registerPhoneAccount(this)

        // Once-per-cold-start check; self-exits if the profile version
        // is already > 0, the user isn't logged in, or has no profile set.
        reconcileOwnProfileIfNeeded()
    }

    /**
     * If the user is logged in, has a local profile set, but the stored
     * profile version is still 0, re-upload the profile via
     * `AuthRepository.updateProfile` and broadcast the profile key.
     *
     * Skipped silently if the user isn't logged in, already has a
     * profile version > 0, or hasn't set any profile field.
     */
    private fun reconcileOwnProfileIfNeeded() {
        val entryPoint = EntryPointAccessors.fromApplication(
            this, FcmEntryPoint::class.java,
        )
        val securePrefs = entryPoint.securePrefs()
        // Only a null token counts as logged out.
        if (securePrefs.accessToken == null) return    // not logged in
        if (securePrefs.profileVersion > 0) return     // already has one
        // No-op when there's nothing to upload.
        val hasProfileField = !securePrefs.displayName.isNullOrBlank() ||
            !securePrefs.avatarEmoji.isNullOrBlank() ||
            !securePrefs.avatarColor.isNullOrBlank()
        // At least one of name, avatar emoji or avatar color must be non-blank.
        if (!hasProfileField) return
        val networkEntryPoint = EntryPointAccessors.fromApplication(
            this, NetworkEntryPoint::class.java,
        )
        appScope.launch {
            try {
                // Upload comes before the key broadcast. If the upload throws, the broadcast is
                // skipped and the failure is only logged, with no retry in this process.
                networkEntryPoint.authRepository().updateProfile()
                // Broadcast the profile key to peers after the upload.
                networkEntryPoint.messengerRepository().broadcastProfileKey()
                Log.d(TAG, "Profile reconciled after stale registration upload")
            } catch (e: Exception) {
                Log.w(TAG, "Profile reconciliation failed: ${e.message}")
            }
        }
    }

    @dagger.hilt.EntryPoint
    @dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent::class)
    interface NetworkEntryPoint {
        fun signalingSocket(): SignalingSocket
        fun okHttpClient(): OkHttpClient
        fun callRepository(): CallRepository
        fun authRepository(): AuthRepository
        fun messengerRepository(): MessengerRepository
    }

    private fun registerNetworkChangeMonitor() {
        // If the service is unavailable, the monitor is silently not registered and connections
        // are never bounced.
        val cm = (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager) ?: return
        val networkEntryPoint = EntryPointAccessors.fromApplication(this, NetworkEntryPoint::class.java)
        // A request built with no extra filters. onAvailable also fires for networks already
        // connected at registration, so a bounce may happen right at startup.
        val request = NetworkRequest.Builder().build()
        cm.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                bounceConnections("available")
            }
            override fun onLost(network: Network) {
                bounceConnections("lost")
            }
            private fun bounceConnections(reason: String) {
                try {
                    // The pool is evicted even during a call. Only the WebSocket bounce is
                    // skipped.
                    networkEntryPoint.okHttpClient().connectionPool.evictAll()
                    // Do not bounce signaling while a call is ringing, connecting or active.
                    val callState = networkEntryPoint.callRepository().callState.value
                    // A null call state matches none of these phases, so the signaling bounce goes
                    // ahead.
                    val inActiveCall = callState?.phase == CallPhase.ACTIVE ||
                        callState?.phase == CallPhase.CONNECTING ||
                        callState?.phase == CallPhase.OUTGOING_RINGING ||
                        callState?.phase == CallPhase.INCOMING_RINGING
                    if (inActiveCall) {
                        Log.d(TAG, "network change ($reason): in active call, skipping WS bounce")
                        return
                    }
                    val socket = networkEntryPoint.signalingSocket()
                    // Disconnect comes first so the new connection is made on the current network
                    // rather than reusing the old socket.
                    socket.disconnect()
                    socket.connect()
                    Log.d(TAG, "network change ($reason): evicted OkHttp pool, reconnected WS")
                } catch (e: Exception) {
                    Log.w(TAG, "network change handler failed: ${e.message}")
                }
            }
        })
    }

    @dagger.hilt.EntryPoint
    @dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent::class)
    interface FcmEntryPoint {
        fun securePrefs(): SecurePrefs
        fun api(): QwingApi
    }

    @dagger.hilt.EntryPoint
    @dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent::class)
    interface CleanupEntryPoint {
        fun selfDestructCleanup(): SelfDestructCleanup
        fun prekeyReplenishManager(): PrekeyReplenishManager
    }

    /**
     * Attempt to get an FCM token and register it with the backend.
     * No-op if not logged in.
     */
    private fun registerFcmTokenIfNeeded() {
        val entryPoint = EntryPointAccessors.fromApplication(this, FcmEntryPoint::class.java)
        val securePrefs = entryPoint.securePrefs()
        if (securePrefs.accessToken == null) {
            Log.d("QwingApp", "FCM: skipping — not logged in")
            return
        }
        Log.d("QwingApp", "FCM: registering token...")
        appScope.launch {
            try {
                // Runs on the IO dispatcher. Any failure, from fetching or sending the token, is
                // only logged. The next attempt is on the next return to foreground.
                val token = FirebaseMessaging.getInstance().token.await()
                Log.d("QwingApp", "FCM: got token")
                entryPoint.api().registerPushToken(PushTokenRequest(token))
                Log.d("QwingApp", "FCM: token registered with backend")
            } catch (e: Exception) {
                Log.e("QwingApp", "FCM: registration failed", e)
            }
        }
    }
}
