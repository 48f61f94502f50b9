package io.sybera.qwing.util

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Thin wrapper around the Crashlytics non-fatal channel so the rest of the
 * app can record a caught failure in one call.
 *
 * Calls `Log.e` and, when Crashlytics collection is enabled, also logs the
 * message and records a non-fatal. Any failure inside Crashlytics is
 * swallowed.
 */
object Crash {
    fun record(tag: String, message: String, t: Throwable? = null) {
        Log.e(tag, message, t)
        // Any Crashlytics failure stops here, so recording never throws back into the caller.
        runCatching {
            val crashlytics = FirebaseCrashlytics.getInstance()
            // Skip Crashlytics entirely while collection is disabled.
            if (crashlytics.isCrashlyticsCollectionEnabled) {
                // Logged before recordException so this line is attached to that non-fatal's
                // report.
                crashlytics.log("$tag: $message")
                if (t != null) crashlytics.recordException(t)
            }
        }
    }
}
