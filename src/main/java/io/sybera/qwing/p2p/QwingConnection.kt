/*
 * Ties one Telecom call to the app. Each instance registers itself under its contactId with
 * QwingConnectionService as soon as it is built, and Telecom's callbacks drive it from then on.
 * onShowIncomingCallUi opens the incoming-call screen, and onAnswer asks CallRepository to accept
 * before marking the call active. Reject, disconnect and abort each unregister the contact, set a
 * disconnect cause and destroy the Connection. Repository calls run as coroutines on the scope
 * passed in, so they can finish after the callback has returned.
 */
package io.sybera.qwing.p2p

import android.content.Context
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.util.Log
import dagger.hilt.android.EntryPointAccessors
import io.sybera.qwing.data.repository.CallRepository
import io.sybera.qwing.p2p.QwingConnectionService.Companion.TAG
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wrapper for a single incoming or outgoing Connection. Forwards user
 * actions (Answer/Reject/Disconnect) back to the CallRepository.
 */
class QwingConnection(
    private val context: Context,
    private val contactId: String,
    private val isVideo: Boolean,
    private val isIncoming: Boolean,
    private val scope: CoroutineScope
) : Connection() {

    /**
     * Looked up through the Hilt entry point on first use, so only answer, reject and disconnect
     * trigger the lookup.
     */
    private val callRepository: CallRepository by lazy {
        EntryPointAccessors.fromApplication(
            context,
            QwingConnectionService.CallRepoEntryPoint::class.java
        ).callRepository()
    }

    init {
        QwingConnectionService.registerConnection(contactId, this)
    }

    override fun onShowIncomingCallUi() {
        Log.d(TAG, "onShowIncomingCallUi — launching IncomingCallActivity")
        P2PService.launchIncomingCallActivity(context, contactId, isVideo, "Telecom onShowIncomingCallUi")
    }

    override fun onAnswer() {
        Log.d(TAG, "onAnswer — accepting call")
        // setActive runs only after acceptCall returns without throwing. On failure the Connection
        // is disconnected with ERROR, destroyed and unregistered, so no entry is left behind for
        // this contact.
        scope.launch {
            try {
                callRepository.acceptCall()
                setActive()
            } catch (e: Exception) {
                Log.w(TAG, "acceptCall failed; tearing down Connection: ${e.message}")
                try { setDisconnected(DisconnectCause(DisconnectCause.ERROR)); destroy() } catch (_: Exception) {}
                QwingConnectionService.unregisterConnection(contactId)
            }
        }
    }

    override fun onReject() {
        Log.d(TAG, "onReject — declining call")
        // The rejection is sent in the background and any failure is ignored. Meanwhile the
        // Connection is unregistered and torn down at once, without waiting for the rejection.
        scope.launch {
            try { callRepository.rejectCall() } catch (_: Exception) {}
        }
        QwingConnectionService.unregisterConnection(contactId)
        setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
        destroy()
    }

    override fun onDisconnect() {
        Log.d(TAG, "onDisconnect — hangup")
        // This follows the same pattern as reject: hangUp runs in the background with errors
        // dropped, and teardown follows without waiting, reporting LOCAL as the cause.
        scope.launch {
            try { callRepository.hangUp() } catch (_: Exception) {}
        }
        QwingConnectionService.unregisterConnection(contactId)
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
    }

    override fun onAbort() {
        Log.d(TAG, "onAbort")
        // Unlike reject and disconnect, abort tells the repository nothing; it only unregisters
        // and ends the Connection with UNKNOWN.
        QwingConnectionService.unregisterConnection(contactId)
        setDisconnected(DisconnectCause(DisconnectCause.UNKNOWN))
        destroy()
    }
}
