/*
 * Runs the foreground service that keeps the process alive for a call, and builds and posts the
 * notifications for incoming and ongoing calls. Callers use only the companion functions.
 * incomingCall posts the ringing notification at once, then starts the service. The service first
 * calls startForeground with a placeholder and then posts the same ringing notification again.
 * startCall swaps the ringing notification for an ongoing-call foreground notification and takes a
 * partial wake lock that lasts until onDestroy. stop releases the static incoming wake lock,
 * removes the ringing notification and sends ACTION_STOP. The foreground notification uses
 * NOTIFICATION_ID and the ringing notification uses INCOMING_NOTIFICATION_ID, so each can be
 * removed without touching the other.
 */
package io.sybera.qwing.p2p

import android.app.ActivityOptions
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import dagger.hilt.android.AndroidEntryPoint

import io.sybera.qwing.MainActivity
import io.sybera.qwing.R
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.repository.CallRepository

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Call-type foreground service that keeps the app process alive during an
 * active call and also serves as the fallback surface for an incoming call.
 *
 * The actual incoming-call screen is [IncomingCallActivity], shown via a
 * full-screen-intent notification — see [incomingCall].
 */
@AndroidEntryPoint
class P2PService : Hilt_P2PService() {

    @Inject
    lateinit var webRTCManager: WebRTCManager

    /**
     * Supplies the current call state for the ongoing-call title and handles rejection when
     * ACTION_DECLINE arrives.
     */
    @Inject
    lateinit var callRepository: CallRepository

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. The whole scope
     * is cancelled in onDestroy, so any work launched here lives only as long as the service.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Read only when the ongoing-call notification is built. The incoming-call path takes its
     * privacy flag from the caller or the intent extras instead.
     */
    @Inject
    lateinit var securePrefs: SecurePrefs

    /**
     * Channels are created here so that they exist before any startForeground call in
     * onStartCommand refers to them.
     */
    override fun onCreate() {
        super.onCreate()
        ensureChannels(this)
        Log.d(TAG, "P2PService created")
    }

    /**
     * Each branch chooses the foreground notification and type for one action. A null intent or an
     * unknown action falls through to the generic "Encrypted call" branch. Every branch returns
     * START_NOT_STICKY, so the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_DECLINE -> {
                // The rejection is launched on serviceScope and not awaited. The service removes
                // its foreground notification and stops right after launching it.
                serviceScope.launch {
                    callRepository.rejectCall()
                }
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_INCOMING_CALL -> {
                // Missing extras fall back to "Unknown", an empty id, a voice call and privacy
                // off.
                val contactName = intent.getStringExtra(EXTRA_CONTACT_NAME) ?: "Unknown"
                val contactId = intent.getStringExtra(EXTRA_CONTACT_ID) ?: ""
                val isVideo = intent.getBooleanExtra(EXTRA_IS_VIDEO, false)
                val notifPrivacy = intent.getBooleanExtra(EXTRA_NOTIF_PRIVACY, false)
                // startForeground runs before the full notification is built, because a service
                // started with startForegroundService must enter the foreground promptly. The
                // low-priority placeholder fills that role under NOTIFICATION_ID.
                val placeholder = buildPlaceholderFgsNotification(this)
                val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                } else {
                    0
                }
                // The three-argument startForeground with a service type exists only on API 29+.
                // Older versions use the two-argument form, and fgsType is not used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, placeholder, fgsType)
                } else {
                    startForeground(NOTIFICATION_ID, placeholder)
                }
                val notification = buildIncomingCallNotification(
                    this,
                    contactName,
                    contactId,
                    isVideo,
                    notifPrivacy
                )
                val nm =
                    getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                // The notification is posted under INCOMING_NOTIFICATION_ID, not the foreground
                // id. It replaces the copy incomingCall already posted instead of adding a second
                // one, and dismissIncomingCallNotification can cancel it while the service stays
                // in the foreground.
                nm.notify(INCOMING_NOTIFICATION_ID, notification)
                Log.d(TAG, "Incoming-call notification posted via nm.notify() (heads-up + fullScreenIntent path)")
                return START_NOT_STICKY
            }
            ACTION_START_CALL -> {
                // The name comes from the repository's current call state, not from the intent,
                // and falls back to "Unknown" when no state is set.
                val contactName = callRepository.callState.value?.contactName ?: "Unknown"
                startForegroundWithNotification(contactName)
            }
            else -> {
                startForegroundWithNotification("Encrypted call")
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Releases the call wake lock before cancelling the scope. A release failure is swallowed so
     * that teardown always reaches super.onDestroy.
     */
    override fun onDestroy() {
        try {
            if (callWakeLock?.isHeld == true) callWakeLock?.release()
        } catch (_: Exception) {
        }
        callWakeLock = null
        serviceScope.cancel()
        Log.d(TAG, "P2PService destroyed")
        super.onDestroy()
    }

    /**
     * A partial wake lock that keeps the CPU running through an active call with the screen off.
     * It is taken without a timeout, so only onDestroy releases it.
     */
    private var callWakeLock: android.os.PowerManager.WakeLock? = null

    /**
     * Enters the foreground with the ongoing-call notification and declares microphone and
     * phone-call types on API 29+. It then makes sure the call wake lock is held.
     */
    private fun startForegroundWithNotification(contactName: String) {
        val notification = buildCallNotification(contactName)
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        } else {
            0
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, fgsType)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // A repeated START_CALL keeps the lock it already holds. A new one is created only when
        // there is none or the old one is no longer held.
        if (callWakeLock == null || callWakeLock?.isHeld == false) {
            try {
                val pm = getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
                callWakeLock = pm.newWakeLock(
                    android.os.PowerManager.PARTIAL_WAKE_LOCK,
                    "qwing:active_call"
                ).also { it.acquire() }
            } catch (e: Exception) {
                // A failure to get the wake lock is logged only, and the call goes on without it.
                Log.w(TAG, "Failed to acquire call wakelock: ${e.message}")
            }
        }
    }

    /**
     * Tapping the notification brings MainActivity forward, and "Hang up" sends ACTION_STOP back
     * to this service. Request codes 0 and 1 keep these two PendingIntents apart from the others
     * in this class.
     */
    private fun buildCallNotification(contactName: String): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openPending = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stopIntent = Intent(this, P2PService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPending = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val privacyModeNotif = securePrefs.notificationPrivacy

        // With privacy on, the title and text leave out the contact name. For example, a call with
        // a contact shows "Ongoing call" and the name when privacy is off, and "Encrypted call"
        // when it is on.
        val title = if (privacyModeNotif) "Qwing" else "Ongoing call"
        val text = if (privacyModeNotif) "Encrypted call" else contactName

        val builder = NotificationCompat.Builder(this, CALL_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setContentIntent(openPending)
            .addAction(0, "Hang up", stopPending)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(if (privacyModeNotif) NotificationCompat.VISIBILITY_PRIVATE else NotificationCompat.VISIBILITY_PUBLIC)

        // VISIBILITY_PRIVATE makes the system show this generic public version on a secure lock
        // screen in place of the full notification.
        if (privacyModeNotif) {
            // Public version shows generic subject; private version shows content
            val publicText = "New notification"
            val publicNotification = NotificationCompat.Builder(this, CALL_CHANNEL_ID)
                .setContentTitle("Qwing")
                .setContentText(publicText)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .build()
            builder.setPublicVersion(publicNotification)
        }

        return builder.build()
    }

    /**
     * Returns null, so the service cannot be bound; it is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Static helpers that work without a service instance. incomingWakeLock lives here, so one
     * reference is shared across all incoming calls in the process.
     */
    companion object {
        private const val TAG = "P2PService"
        private const val CALL_CHANNEL_ID = "qwing_call_channel"
        private const val INCOMING_CHANNEL_ID = "qwing_incoming_call_channel_v4_silent"
        /**
         * Foreground notification id used by both the placeholder and the ongoing-call
         * notification, so each replaces the other.
         */
        private const val NOTIFICATION_ID = 1001
        /**
         * Id for every ringing notification, whether it comes from incomingCall, the service or
         * showFcmIncomingCallWakeup, so a later post replaces an earlier one.
         */
        private const val INCOMING_NOTIFICATION_ID = 1002
        private const val ACTION_STOP = "io.sybera.qwing.action.STOP_CALL"
        private const val ACTION_START_CALL = "io.sybera.qwing.action.START_CALL"
        private const val ACTION_DECLINE = "io.sybera.qwing.action.DECLINE_CALL"
        const val ACTION_INCOMING_CALL = "io.sybera.qwing.action.INCOMING_CALL"
        private const val EXTRA_CONTACT_NAME = "contact_name"
        private const val EXTRA_CONTACT_ID = "contact_id"
        private const val EXTRA_IS_VIDEO = "is_video"
        private const val EXTRA_NOTIF_PRIVACY = "notif_privacy"
        /**
         * Holds the screen-waking lock from the most recent incomingCall until setIncomingWakeLock
         * replaces it, releaseIncomingWakeLock runs, or its own timeout ends.
         */
        private var incomingWakeLock: android.os.PowerManager.WakeLock? = null

        /**
         * Clears the ringing notification first so it does not stay up next to the ongoing-call
         * one. contactName is not placed in the intent; the service reads the name from the call
         * state.
         */
        fun startCall(context: Context, contactName: String) {
            dismissIncomingCallNotification(context)
            val intent = Intent(context, P2PService::class.java).apply {
                action = ACTION_START_CALL
            }
            try {
                // The system may refuse to start a foreground service from some states. The
                // exception is only logged, so callers get no failure signal.
                context.startForegroundService(intent)
            } catch (e: Exception) {
                Log.w(TAG, "startCall() failed to start P2PService: ${e.message}")
            }
        }

        /**
         * Posts a high-priority incoming-call notification directly via nm.notify()
         * for immediate visibility, then also routes through P2PService (phone-call FGS),
         * which posts it again as a fallback.
         */
        fun incomingCall(
            context: Context,
            contactName: String,
            contactId: String,
            isVideo: Boolean,
            notificationPrivacy: Boolean = false
        ) {
            // Creates the channels first, because the notification below is posted on
            // INCOMING_CHANNEL_ID without the service having run.
            ensureChannels(context)
            val pm = context.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken, and ON_AFTER_RELEASE
            // keeps it on briefly after release.
            val wl = pm.newWakeLock(
                android.os.PowerManager.FULL_WAKE_LOCK or
                    android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP or
                    android.os.PowerManager.ON_AFTER_RELEASE,
                "qwing:incoming_call"
            )
            // The 60-second timeout releases the lock on its own even if stop is never called.
            wl.acquire(60_000L)
            // Releases any lock still held from an earlier incoming call before this one replaces
            // it.
            setIncomingWakeLock(wl)

            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // The notification is posted before the service is started, so it appears even when
            // the foreground-service start below is refused.
            nm.notify(INCOMING_NOTIFICATION_ID, buildIncomingCallNotification(context, contactName, contactId, isVideo, notificationPrivacy))
            Log.d(TAG, "Incoming-call notification posted (heads-up + fullScreenIntent path)")

            // Fallback: the foreground service path keeps the process alive and
            // posts the notification again.
            val intent = Intent(context, P2PService::class.java).apply {
                action = ACTION_INCOMING_CALL
                putExtra(EXTRA_CONTACT_NAME, contactName)
                putExtra(EXTRA_CONTACT_ID, contactId)
                putExtra(EXTRA_IS_VIDEO, isVideo)
                putExtra(EXTRA_NOTIF_PRIVACY, notificationPrivacy)
            }
            try {
                context.startForegroundService(intent)
                Log.d(TAG, "Incoming-call fallback routed through phone-call foreground service")
            } catch (e: Exception) {
                Log.w(TAG, "Foreground-service incoming-call fallback failed: ${e.message}")
            }
        }

        /**
         * Posts a ringing notification that carries only the from_fcm_wakeup flag and no contact
         * id or call type. Because it uses INCOMING_NOTIFICATION_ID, a later
         * buildIncomingCallNotification post replaces it with the full details.
         */
        fun showFcmIncomingCallWakeup(context: Context, notificationPrivacy: Boolean) {
            ensureChannels(context)
            logIncomingCallNotificationReadiness(context)
            val intent = Intent(context, IncomingCallActivity::class.java)
                .setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                .putExtra("from_fcm_wakeup", true)
            // Request code 6 gives this PendingIntent an identity separate from the full-screen
            // (2) and answer (4) intents that target the same activity.
            val pendingIntent = activityPendingIntent(context, 6, intent)

            val title = if (notificationPrivacy) "Qwing" else "Incoming call"
            val text = if (notificationPrivacy) "Encrypted call" else "Connecting..."
            val notification = NotificationCompat.Builder(context, INCOMING_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(
                    if (notificationPrivacy) NotificationCompat.VISIBILITY_PRIVATE
                    else NotificationCompat.VISIBILITY_PUBLIC
                )
                .build()

            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            nm.notify(INCOMING_NOTIFICATION_ID, notification)
            Log.d(TAG, "FCM incoming-call full-screen notification posted")
        }

        /**
         * Returns true when either launch path succeeds and false only when both throw. source is
         * used only in log messages.
         */
        fun launchIncomingCallActivity(
            context: Context,
            contactId: String,
            isVideo: Boolean,
            source: String
        ): Boolean {
            val activityIntent = Intent(context, IncomingCallActivity::class.java)
                .setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
                .putExtra("contact_id", contactId)
                .putExtra("is_video", isVideo)

            return try {
                // On API 34+ the activity is started through a PendingIntent with background start
                // allowed on both the creator side (in activityPendingIntent) and the sender side
                // (the options passed here). Older versions start it directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    val pendingIntent = activityPendingIntent(
                        context,
                        contactId.hashCode() xor if (isVideo) 0x51 else 0x11,
                        activityIntent
                    )
                    val opts = ActivityOptions.makeBasic().setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                    )
                    pendingIntent.send(context, 0, null, null, null, null, opts.toBundle())
                } else {
                    context.startActivity(activityIntent)
                }
                Log.d(TAG, "IncomingCallActivity launched from $source")
                true
            } catch (e: Exception) {
                // Any failure on the first path, including on API 34+, falls back to a direct
                // startActivity with the same intent.
                Log.w(TAG, "IncomingCallActivity launch from $source failed: ${e.message}")
                try {
                    context.startActivity(activityIntent)
                    Log.d(TAG, "IncomingCallActivity launched from $source via direct fallback")
                    true
                } catch (fallbackError: Exception) {
                    Log.w(TAG, "Direct IncomingCallActivity fallback from $source failed: ${fallbackError.message}")
                    false
                }
            }
        }

        /**
         * Creates an immutable activity PendingIntent. FLAG_UPDATE_CURRENT makes a repeat call
         * with the same request code and intent overwrite the extras, so the newest contact id and
         * call type win. On API 34+ it also opts the creator into background activity starts.
         */
        private fun activityPendingIntent(
            context: Context,
            requestCode: Int,
            intent: Intent
        ): PendingIntent {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val opts = ActivityOptions.makeBasic().setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                )
                PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    opts.toBundle()
                )
            } else {
                PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
        }

        /**
         * Minimal low-priority notification that is always available to satisfy startForeground
         * before the real incoming-call notification is ready. It contains no contact details
         * whatever the privacy setting.
         */
        fun buildPlaceholderFgsNotification(context: Context): Notification {
            ensureChannels(context)
            return NotificationCompat.Builder(context, CALL_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Qwing")
                .setContentText("Encrypted call")
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
        }

        /**
         * Incoming-call notification.
         *
         * On API 31+ it uses [NotificationCompat.CallStyle.forIncomingCall]
         * (caller name + Decline/Answer). Below API 31 it builds the title,
         * text and Decline/Answer actions manually.
         *
         * Both paths set a full-screen intent to [IncomingCallActivity].
         */
        fun buildIncomingCallNotification(
            context: Context,
            contactName: String,
            contactId: String,
            isVideo: Boolean,
            notificationPrivacy: Boolean
        ): Notification {
            ensureChannels(context)
            // The full-screen, content and answer actions all open IncomingCallActivity with the
            // same contact_id and is_video extras. Only their request codes (2 and 4) keep them
            // separate PendingIntents.
            val fullScreenIntent = Intent(context, IncomingCallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("contact_id", contactId)
                putExtra("is_video", isVideo)
            }
            val fullScreenPending = activityPendingIntent(
                context,
                2,
                fullScreenIntent
            )

            // Decline is a broadcast to DeclineCallReceiver and carries the id under "caller_id",
            // not "contact_id".
            val declineIntent = Intent(context, DeclineCallReceiver::class.java).apply {
                putExtra("caller_id", contactId)
            }
            val declinePending = PendingIntent.getBroadcast(
                context, 3, declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val answerIntent = Intent(context, IncomingCallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("contact_id", contactId)
                putExtra("is_video", isVideo)
            }
            val answerPending = activityPendingIntent(
                context,
                4,
                answerIntent
            )

            val privacyModeNotif = notificationPrivacy

            // With privacy on, the caller's name is replaced by "Encrypted call" in both the
            // CallStyle Person and the pre-API-31 content text.
            val contentText = if (privacyModeNotif) "Encrypted call" else contactName
            // Used only in the pre-API-31 title. For example, a video call without privacy gets
            // the title "Incoming video call".
            val callTypeLabel = if (isVideo) "video" else "voice"
            // On API 31+ CallStyle supplies the Decline and Answer buttons and the caller display
            // from the Person. Older versions add these by hand as plain actions.
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val caller = Person.Builder()
                    .setName(contentText)
                    .setImportant(true)
                    .build()
                NotificationCompat.Builder(context, INCOMING_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(fullScreenPending)
                    .setFullScreenIntent(fullScreenPending, true)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(
                        if (privacyModeNotif) NotificationCompat.VISIBILITY_PRIVATE
                        else NotificationCompat.VISIBILITY_PUBLIC
                    )
                    .setStyle(
                        NotificationCompat.CallStyle.forIncomingCall(
                            caller,
                            declinePending,
                            answerPending
                        )
                    )
            } else {
                NotificationCompat.Builder(context, INCOMING_CHANNEL_ID)
                    .setContentTitle(
                        if (privacyModeNotif) "Qwing" else "Incoming $callTypeLabel call"
                    )
                    .setContentText(contentText)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(fullScreenPending)
                    .setFullScreenIntent(fullScreenPending, true)
                    .addAction(R.mipmap.ic_launcher, "Decline", declinePending)
                    .addAction(R.mipmap.ic_launcher, "Answer", answerPending)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(
                        if (privacyModeNotif) NotificationCompat.VISIBILITY_PRIVATE
                        else NotificationCompat.VISIBILITY_PUBLIC
                    )
            }

            // As with the ongoing-call notification, a secure lock screen shows this generic
            // version instead of the caller details when privacy is on.
            if (privacyModeNotif) {
                val publicVersion = NotificationCompat.Builder(context, INCOMING_CHANNEL_ID)
                    .setContentTitle("Qwing")
                    .setContentText("New notification")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build()
                builder.setPublicVersion(publicVersion)
            }

            return builder.build()
        }

        /**
         * Releases the incoming wake lock and clears the ringing notification before telling the
         * service to stop. ACTION_STOP does not call startForeground, so a plain startService is
         * used.
         */
        fun stop(context: Context) {
            releaseIncomingWakeLock()
            dismissIncomingCallNotification(context)
            val intent = Intent(context, P2PService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }

        /**
         * Cancels only the ringing notification. The foreground notification under NOTIFICATION_ID
         * is removed through stopForeground in the service.
         */
        fun dismissIncomingCallNotification(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            nm.cancel(INCOMING_NOTIFICATION_ID)
        }

        /**
         * Releases a still-held previous lock before the new one replaces it, so repeated incoming
         * calls do not leave older locks held. A failure during that release is swallowed.
         */
        fun setIncomingWakeLock(wl: android.os.PowerManager.WakeLock) {
            if (incomingWakeLock?.isHeld == true) {
                try {
                    incomingWakeLock?.release()
                } catch (_: Exception) {
                }
            }
            incomingWakeLock = wl
        }

        fun releaseIncomingWakeLock() {
            if (incomingWakeLock?.isHeld == true) incomingWakeLock?.release()
            incomingWakeLock = null
        }

        /**
         * Creates each channel only when it does not already exist. Once a channel is created, its
         * importance and sound stay as set when it was first made, whatever this code later
         * changes.
         */
        private fun ensureChannels(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            if (nm.getNotificationChannel(CALL_CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CALL_CHANNEL_ID,
                        "Voice Calls",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description = "Active voice call notification"
                        setShowBadge(false)
                    }
                )
            }
            // Incoming calls are heads-up and silent (no sound, no vibration on the channel).
            if (nm.getNotificationChannel(INCOMING_CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        INCOMING_CHANNEL_ID,
                        "Incoming Calls",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        description = "Incoming call alerts"
                        setShowBadge(true)
                        enableVibration(false)
                        setSound(null, null)
                    }
                )
            }
        }

        /**
         * Only writes logs and changes nothing. It warns when the incoming channel is missing,
         * when its importance has been lowered below HIGH, or when full-screen intents are not
         * allowed on API 34+.
         */
        private fun logIncomingCallNotificationReadiness(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            val channel = nm.getNotificationChannel(INCOMING_CHANNEL_ID)
            if (channel == null) {
                Log.w(TAG, "Incoming-call channel missing immediately after ensureChannels()")
            } else if (channel.importance < NotificationManager.IMPORTANCE_HIGH) {
                Log.w(TAG, "Incoming-call channel importance is ${channel.importance}; full-screen call UI may be downgraded to a popup")
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                !nm.canUseFullScreenIntent()
            ) {
                Log.w(TAG, "Full-screen intent permission is disabled; incoming calls will show only as notification popups")
            }
        }
    }
}
