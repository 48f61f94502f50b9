/*
 * Keeps the app reachable for calls by running a foreground service that holds a SignalingSocket
 * connection and a partial wake lock. Callers use the companion start and stop helpers, and
 * onStartCommand branches on the action they send. A start posts the notification, takes the wake
 * lock, connects the socket and launches a coroutine that logs connect and disconnect events. A
 * stop, or onDestroy, undoes these. The wake lock, monitor job and scope are shared by all three
 * paths.
 */
package io.sybera.qwing.p2p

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
import dagger.hilt.android.AndroidEntryPoint
import io.sybera.qwing.MainActivity
import io.sybera.qwing.R
import io.sybera.qwing.data.remote.SignalingSocket
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The same id is used by createNotificationChannel and by the notification builder, so the two
 * must stay in step.
 */
private const val CHANNEL_ID = "qwing_signaling_channel"

/**
 * Reusing this id on each start replaces the one ongoing notification instead of adding another.
 */
private const val NOTIFICATION_ID = 2001

private const val TAG = "SignalingService"

/**
 * Foreground service that keeps the signaling socket connected, holding a
 * partial wake lock, so incoming calls can be received while the app is
 * in the background or the screen is off.
 */
@AndroidEntryPoint
class SignalingService : Hilt_SignalingService() {

    /**
     * Hilt injects this during super.onCreate, so it is ready before onStartCommand uses it.
     */
    @Inject
    lateinit var signalingSocket: SignalingSocket

    /**
     * Lives as long as the service instance and is cancelled only in onDestroy. SupervisorJob
     * stops one failing child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null until the first start. releaseWakeLock sets it back to null, so the next acquire builds
     * a new lock.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Kept so that a repeated start or a stop can cancel the current event collector.
     */
    private var monitorJob: Job? = null

    companion object {
        private const val ACTION_START = "io.sybera.qwing.action.START_SIGNALING"
        private const val ACTION_STOP = "io.sybera.qwing.action.STOP_SIGNALING"

        /**
         * startForegroundService requires the service to call startForeground promptly, so the
         * start branch does that first.
         */
        fun start(context: Context) {
            val intent = Intent(context, SignalingService::class.java).apply {
                action = ACTION_START
            }
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, SignalingService::class.java).apply {
                action = ACTION_STOP
            }
            // Any action other than STOP is treated as a start, so only this exact action leads to
            // teardown.
            context.startService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The channel has to exist before the first notification is posted, so it is created when
        // the service is created.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which a sticky restart delivers, falls into the start branch, so the
        // service reconnects after the system recreates it.
        when (intent?.action) {
            ACTION_STOP -> {
                Log.d(TAG, "Stopping signaling service")
                signalingSocket.disconnect()
                releaseWakeLock()
                monitorJob?.cancel()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                // NOT_STICKY keeps the system from recreating the service after an intentional
                // stop.
                return START_NOT_STICKY
            }
            else -> {
                Log.d(TAG, "Starting signaling service")
                // Repeated starts post the notification again, acquire the lock again, call
                // connect again and replace the monitor.
                startForegroundNotification()
                acquireWakeLock()
                signalingSocket.connect()
                startConnectionMonitor()
                // START_STICKY asks the system to recreate the service after it is killed.
                return START_STICKY
            }
        }
    }

    override fun onDestroy() {
        monitorJob?.cancel()
        releaseWakeLock()
        // Cancelling the scope also ends any coroutine still running on it.
        scope.cancel()
        Log.d(TAG, "SignalingService destroyed")
        super.onDestroy()
    }

    /**
     * Monitor socket events and log connection state.
     * This collector logs state changes for diagnostics.
     */
    private fun startConnectionMonitor() {
        // Cancelling the earlier collector first stops repeated starts from stacking duplicate
        // loggers.
        monitorJob?.cancel()
        monitorJob = scope.launch {
            signalingSocket.events.collect { event ->
                when (event) {
                    is SignalingSocket.SignalEvent.Connected -> {
                        Log.d(TAG, "Signaling connected")
                    }
                    is SignalingSocket.SignalEvent.Disconnected -> {
                        // This code only logs the event and never calls connect again.
                        Log.d(TAG, "Signaling disconnected, will auto-reconnect")
                    }
                    else -> {}
                }
            }
        }
    }

    private fun acquireWakeLock() {
        if (wakeLock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "qwing:signaling"
            )
            // The lock is not reference-counted, so however many starts acquired it, one release
            // frees it.
            wakeLock?.setReferenceCounted(false)
        }
        // Acquired with no timeout, so the CPU is kept awake until releaseWakeLock runs.
        wakeLock?.acquire()
    }

    private fun releaseWakeLock() {
        // Any exception from release is swallowed, so the stop and destroy paths go on with their
        // remaining steps.
        try {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Exception) {}
        wakeLock = null
    }

    private fun startForegroundNotification() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a
            // second copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Minimum priority and secret visibility keep the ongoing notification quiet and off the
        // lock screen.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Qwing")
            .setContentText("Connected and ready for calls")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .build()

        // On Android 14 and later startForeground needs a service type, here data sync, and that
        // type must also be declared for the service in the manifest.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun createNotificationChannel() {
        // Once a channel exists, the system keeps its importance and sound settings, so later
        // changes here do not reach installs that already created it.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Connection Service",
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Keeps Qwing connected for incoming calls"
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /**
     * Binding is refused, so the service is controlled only through the start and stop intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
