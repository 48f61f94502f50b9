/*
 * Handles Firebase Cloud Messaging callbacks: a new push token is sent to the backend when a
 * session access token exists, and data messages are routed by their "type" field. A "new_message"
 * push, when the app is not in the foreground, fetches pending messages synchronously and posts
 * one notification for each unmuted contact that received a stored message. An "incoming_call"
 * push wakes the screen with a timed wake lock handed to P2PService, shows P2PService's wake-up
 * notification and connects the signaling socket. The coroutine scope is used only for token
 * upload and is cancelled when the service is destroyed.
 */
package io.sybera.qwing.p2p

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage

import dagger.hilt.android.AndroidEntryPoint

import io.sybera.qwing.MainActivity
import io.sybera.qwing.R
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.PushTokenRequest
import io.sybera.qwing.data.remote.QwingApi
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.data.repository.CallRepository
import io.sybera.qwing.data.repository.MessengerRepository

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

private const val TAG = "QwingFCM"
private const val MESSAGE_CHANNEL_ID = "qwing_message_channel"
/**
 * Fallback notification id, used only when no contact id is given; per-contact notifications use
 * the contact id's hash code instead.
 */
private const val MESSAGE_NOTIFICATION_ID = 4001

/**
 * Receives two FCM data-message types while the app is killed or in the background:
 *
 *   • { "type": "incoming_call", ... }  — wake up when a call arrives
 *   • { "type": "new_message" }         — show a "new message" notification
 */
@AndroidEntryPoint
class QwingFirebaseMessagingService : Hilt_QwingFirebaseMessagingService() {

    @Inject lateinit var securePrefs: SecurePrefs
    @Inject lateinit var api: QwingApi
    @Inject lateinit var signaling: SignalingSocket
    @Inject lateinit var messengerRepository: MessengerRepository
    @Inject lateinit var callRepository: CallRepository

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; cancelling in onDestroy
     * also drops a token retry still waiting on its delay.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "New FCM token")
        // Without a stored access token nothing is uploaded and the new token is not kept here.
        if (securePrefs.accessToken != null) {
            scope.launch {
                try {
                    api.registerPushToken(PushTokenRequest(token))
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to register FCM token, retrying in 30s")
                    // Only one retry, 30 seconds later; a second failure is logged and dropped.
                    try {
                        kotlinx.coroutines.delay(30_000)
                        api.registerPushToken(PushTokenRequest(token))
                    } catch (e2: Exception) {
                        Log.e(TAG, "FCM token retry also failed: ${e2.message}")
                    }
                }
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Missing or unknown types fall to the else branch and are ignored.
        when (data["type"]) {
            "incoming_call" -> handleIncomingCall(data)
            "new_message" -> handleNewMessage()
            else -> Unit
        }
    }

    private fun handleNewMessage() {
        if (isAppInForeground()) {
            Log.d(TAG, "App in foreground, skipping FCM message notification")
            return
        }

        // runBlocking holds onMessageReceived until the fetch and all notifications finish, so the
        // work is done before the callback returns.
        runBlocking(Dispatchers.IO) {
            // The result is the set of contact ids with newly stored messages; a fetch failure
            // becomes an empty set, so nothing is shown.
            val contactIds = try {
                messengerRepository.fetchPendingMessages()
            } catch (e: Exception) {
                Log.w(TAG, "FCM new message fetch failed; suppressing notification until a message is stored", e)
                emptySet()
            }
            if (contactIds.isEmpty()) {
                Log.d(TAG, "FCM new message push produced no visible message; suppressing notification")
                return@runBlocking
            }

            contactIds.forEach { contactId ->
                // A failed mute lookup is treated as not muted
                val muted = try {
                    messengerRepository.isConversationMuted(contactId)
                } catch (e: Exception) {
                    false
                }
                if (muted) {
                    // Only the first 8 characters of the contact id are logged.
                    Log.d(TAG, "FCM new message muted for ${contactId.take(8)} — skip")
                } else {
                    showMessageNotification(contactId)
                }
            }
        }
    }

    private fun showMessageNotification(contactId: String?) {
        Log.d(TAG, "FCM new message push — showing notification")
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on the first notification and found and reused on later ones.
        if (notificationManager.getNotificationChannel(MESSAGE_CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                MESSAGE_CHANNEL_ID,
                "Messages",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "New message notifications"
                enableVibration(true)
                setShowBadge(true)
            }
            notificationManager.createNotificationChannel(channel)
        }

        // Every message notification uses request code 10, so with FLAG_UPDATE_CURRENT they all
        // share one PendingIntent that opens MainActivity.
        val openIntent = PendingIntent.getActivity(
            this,
            10,
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // With notification privacy on, generic text is used and the notification is marked
        // private for the lock screen.
        val title = if (securePrefs.notificationPrivacy) "Qwing" else "New message"
        val body = if (securePrefs.notificationPrivacy) "New notification" else "You have a new encrypted message"
        val notification = NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setAutoCancel(true)
            .setContentIntent(openIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOnlyAlertOnce(true)
            .setVisibility(
                if (securePrefs.notificationPrivacy) NotificationCompat.VISIBILITY_PRIVATE
                else NotificationCompat.VISIBILITY_PUBLIC
            )
        // Group key and notification id both come from the contact, so a new message from the same
        // contact replaces that contact's earlier notification, while a null contact uses id 4001.
        contactId?.let { notification.setGroup("qwing.chat.$it") }
        notificationManager.notify(
            contactId?.hashCode() ?: MESSAGE_NOTIFICATION_ID,
            notification.build()
        )
    }

    @Suppress("DEPRECATION")
    private fun handleIncomingCall(data: Map<String, String>) {
        if (isAppInForeground()) {
            Log.d(TAG, "App in foreground, skipping FCM call notification")
            return
        }
        Log.d(TAG, "FCM incoming call wake-up")

        // Release any previously held incoming-call wake-lock
        P2PService.releaseIncomingWakeLock()

        // Acquire a wake-lock that wakes the device for the incoming call
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // This wake lock turns the screen on when acquired and keeps it on briefly after release.
        val wakeLock = pm.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE,
            "qwing:fcm_call"
        )
        // The 30-second timeout frees the lock even if nothing releases it; P2PService then holds
        // it, so the next releaseIncomingWakeLock can free it early.
        wakeLock.acquire(30_000)
        P2PService.setIncomingWakeLock(wakeLock)

        // Passes the privacy setting to the wake-up notification; signaling is then connected with
        // the inverse of the onlineStatus preference as its argument.
        P2PService.showFcmIncomingCallWakeup(this, securePrefs.notificationPrivacy)

        // Connect signaling so the call can be received
        signaling.connect(!securePrefs.onlineStatus)
    }

    @Suppress("DEPRECATION")
    private fun isAppInForeground(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // runningAppProcesses can be null; comparing with true turns null into false, so an
        // unknown state counts as background.
        return am.runningAppProcesses?.any {
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                it.processName == packageName
        } == true
    }
}
