/*
 * Connects the app's calls to Android Telecom as a self-managed VoIP account. The companion builds
 * the phone account and passes incoming calls to TelecomManager with contact details in extras. It
 * also keeps two process-wide maps keyed by contactId: live QwingConnection objects, and the time
 * each incoming-call UI was marked shown. Telecom then calls back into the service, which reads
 * those extras to build a ringing or dialing QwingConnection that registers itself in the map.
 * Other code ends or activates a call by contactId through the companion, which posts the change
 * to the main thread; if Telecom refuses an incoming call, the service falls back to P2PService.
 */
package io.sybera.qwing.p2p

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import io.sybera.qwing.data.repository.CallRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.ConcurrentHashMap

/**
 * Self-managed ConnectionService for VoIP calls.
 *
 * Incoming calls are handed to Telecom via TelecomManager.addNewIncomingCall();
 * the resulting Connection launches the incoming-call UI from onShowIncomingCallUi.
 *
 * The phone account uses CAPABILITY_SELF_MANAGED together with the video
 * calling capabilities.
 */
class QwingConnectionService : ConnectionService() {

    companion object {
        internal const val TAG = "QwingConnectionService"
        private const val PHONE_ACCOUNT_ID = "qwing_phone_account"
        private const val PHONE_ACCOUNT_LABEL = "Qwing"

        const val EXTRA_CONTACT_ID = "qwing_contact_id"
        const val EXTRA_CONTACT_NAME = "qwing_contact_name"
        const val EXTRA_IS_VIDEO = "qwing_is_video"
        const val EXTRA_NOTIF_PRIVACY = "qwing_notif_privacy"

        /**
         * Entries are written from each QwingConnection's constructor and cleared by
         * unregisterConnection or tearDownConnection. There is one entry per contactId, so a
         * second Connection for the same contact replaces the first in the map.
         */
        private val activeConnections = ConcurrentHashMap<String, QwingConnection>()
        // Time (ms) at which the incoming-call UI was last marked as shown, per contactId.
        private val incomingUiShownAtMs = ConcurrentHashMap<String, Long>()

        /**
         * Telecom identifies the account by this component plus PHONE_ACCOUNT_ID, so
         * registerPhoneAccount and addIncomingCall must build the same handle for calls to reach
         * this service.
         */
        fun phoneAccountHandle(context: Context): PhoneAccountHandle =
            PhoneAccountHandle(
                ComponentName(context, QwingConnectionService::class.java),
                PHONE_ACCOUNT_ID
            )

        /** Registers the self-managed phone account with Telecom. */
        fun registerPhoneAccount(context: Context) {
            // Returns silently if TelecomManager is unavailable, and a failed registration is only
            // logged, so callers get no signal either way.
            val tm = context.getSystemService(TelecomManager::class.java) ?: return
            val account = PhoneAccount.builder(phoneAccountHandle(context), PHONE_ACCOUNT_LABEL)
                .setCapabilities(
                    PhoneAccount.CAPABILITY_SELF_MANAGED or
                    PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING or
                    PhoneAccount.CAPABILITY_VIDEO_CALLING
                )
                .build()
            try {
                tm.registerPhoneAccount(account)
                Log.d(TAG, "Phone account registered (CAPABILITY_SELF_MANAGED)")
            } catch (e: Exception) {
                Log.w(TAG, "registerPhoneAccount failed: ${e.message}")
            }
        }

        /**
         * Hands the incoming call to Android's Telecom subsystem.
         * Requires android.permission.MANAGE_OWN_CALLS.
         *
         * Returns true if addNewIncomingCall completed without throwing,
         * false if the TelecomManager is unavailable or the call was refused
         * with an exception.
         */
        fun addIncomingCall(
            context: Context,
            contactName: String,
            contactId: String,
            isVideo: Boolean,
            notifPrivacy: Boolean
        ): Boolean {
            val tm = context.getSystemService(TelecomManager::class.java) ?: return false
            val handle = phoneAccountHandle(context)
            // The four app keys set here are what onCreateIncomingConnection and
            // onCreateIncomingConnectionFailed read back from request.extras.
            val extras = Bundle().apply {
                putString(EXTRA_CONTACT_ID, contactId)
                putString(EXTRA_CONTACT_NAME, contactName)
                putBoolean(EXTRA_IS_VIDEO, isVideo)
                putBoolean(EXTRA_NOTIF_PRIVACY, notifPrivacy)
                // The address uses the qwing scheme with contactId as its part; for example,
                // contactId "abc" gives qwing:abc.
                putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                    Uri.fromParts("qwing", contactId, null))
                // A video call is offered as bidirectional video, and any other call as audio
                // only.
                putInt(TelecomManager.EXTRA_INCOMING_VIDEO_STATE,
                    if (isVideo) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY)
            }
            return try {
                tm.addNewIncomingCall(handle, extras)
                // Only the first eight characters of the id are logged.
                Log.d(TAG, "addNewIncomingCall handed off to Telecom for ${contactId.take(8)}")
                true
            } catch (e: SecurityException) {
                // SecurityException is caught first only to log a more specific message; both
                // failure paths return false.
                Log.w(TAG, "addNewIncomingCall denied (likely missing MANAGE_OWN_CALLS or unregistered handle): ${e.message}")
                false
            } catch (e: Exception) {
                Log.w(TAG, "addNewIncomingCall failed: ${e.message}")
                false
            }
        }

        /**
         * Empty ids are skipped. Calls built from requests without EXTRA_CONTACT_ID are therefore
         * never tracked, and tearDownConnection and markConnectionActive can't reach them.
         */
        internal fun registerConnection(contactId: String, conn: QwingConnection) {
            if (contactId.isNotEmpty()) activeConnections[contactId] = conn
        }

        internal fun unregisterConnection(contactId: String) {
            if (contactId.isNotEmpty()) activeConnections.remove(contactId)
            // Clearing the shown time here means a later call from the same contact starts with no
            // earlier mark.
            if (contactId.isNotEmpty()) incomingUiShownAtMs.remove(contactId)
        }

        /**
         * Records that the incoming-call UI for [contactId] was shown now.
         * Cleared by [unregisterConnection] when the call ends.
         */
        fun markIncomingUiShown(contactId: String) {
            if (contactId.isNotEmpty()) {
                // Uses wall-clock time, so sinceMs passed to wasIncomingUiShown must come from
                // System.currentTimeMillis as well.
                incomingUiShownAtMs[contactId] = System.currentTimeMillis()
            }
        }

        /**
         * Returns true if [markIncomingUiShown] was called for [contactId]
         * at or after [sinceMs].
         */
        fun wasIncomingUiShown(contactId: String, sinceMs: Long): Boolean {
            // Example: marked at 1000; with sinceMs 900 this returns true, and with sinceMs 1200
            // it returns false, as it does for a contact never marked.
            val t = incomingUiShownAtMs[contactId] ?: return false
            return t >= sinceMs
        }

        /**
         * Tear down the Connection registered for [contactId].
         *
         * Safe to call when no Connection is registered (no-op).
         */
        fun tearDownConnection(contactId: String) {
            incomingUiShownAtMs.remove(contactId)
            // The entry is removed before the post, so a repeated call for the same id finds
            // nothing and returns early rather than destroying the Connection twice.
            val conn = activeConnections.remove(contactId) ?: return
            // Disconnect on the main thread.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                try {
                    conn.setDisconnected(android.telecom.DisconnectCause(android.telecom.DisconnectCause.LOCAL))
                    conn.destroy()
                } catch (e: Exception) {
                    Log.w(TAG, "tearDownConnection failed: ${e.message}")
                }
            }
        }

        /**
         * Mark an existing Connection ACTIVE.
         * No-op if no Connection is registered under [contactId].
         */
        fun markConnectionActive(contactId: String) {
            // Unlike tearDownConnection, this leaves the entry registered, so the call can still
            // be torn down later.
            val conn = activeConnections[contactId] ?: return
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                try {
                    conn.setActive()
                } catch (e: Exception) {
                    Log.w(TAG, "markConnectionActive failed: ${e.message}")
                }
            }
        }
    }

    /**
     * Shared by every Connection this service creates. SupervisorJob keeps one failed coroutine
     * from cancelling the others, and Main runs the repository calls and setActive on the main
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest
    ): Connection {
        // A missing id becomes "", which registerConnection ignores.
        val contactId = request.extras.getString(EXTRA_CONTACT_ID) ?: ""
        val isVideo = request.extras.getBoolean(EXTRA_IS_VIDEO, false)
        Log.d(TAG, "onCreateIncomingConnection: caller=${contactId.take(8)}, video=$isVideo")
        val conn = QwingConnection(applicationContext, contactId, isVideo, isIncoming = true, scope)
        // The self-managed property and VoIP audio mode are set before the state changes to
        // ringing.
        conn.connectionProperties = Connection.PROPERTY_SELF_MANAGED
        conn.audioModeIsVoip = true
        conn.setRinging()
        return conn
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest
    ): Connection {
        val contactId = request.extras.getString(EXTRA_CONTACT_ID) ?: ""
        val isVideo = request.extras.getBoolean(EXTRA_IS_VIDEO, false)
        Log.d(TAG, "onCreateOutgoingConnection: peer=${contactId.take(8)}, video=$isVideo")
        val conn = QwingConnection(applicationContext, contactId, isVideo, isIncoming = false, scope)
        conn.connectionProperties = Connection.PROPERTY_SELF_MANAGED
        conn.audioModeIsVoip = true
        // An outgoing call starts in dialing; it becomes active later through
        // markConnectionActive.
        conn.setDialing()
        return conn
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        Log.w(TAG, "onCreateIncomingConnectionFailed (Telecom rejected our addNewIncomingCall)")
        // Fallback: hand the call to P2PService directly.
        val callerId = request?.extras?.getString(EXTRA_CONTACT_ID) ?: ""
        val name = request?.extras?.getString(EXTRA_CONTACT_NAME) ?: "Unknown"
        val isVideo = request?.extras?.getBoolean(EXTRA_IS_VIDEO, false) ?: false
        val notifPrivacy = request?.extras?.getBoolean(EXTRA_NOTIF_PRIVACY, false) ?: false
        if (callerId.isNotEmpty()) {
            P2PService.incomingCall(applicationContext, name, callerId, isVideo, notifPrivacy)
        }
    }

    /**
     * Gives QwingConnection access to the singleton CallRepository through EntryPointAccessors.
     */
    @dagger.hilt.EntryPoint
    @dagger.hilt.InstallIn(dagger.hilt.components.SingletonComponent::class)
    interface CallRepoEntryPoint {
        fun callRepository(): CallRepository
    }
}
