package io.sybera.qwing.p2p

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import io.sybera.qwing.data.repository.CallRepository
import kotlinx.coroutines.launch

/**
 * The Decline action of the incoming-call notification: rejects the call from [EXTRA_CALLER_ID]
 * while it still rings.
 */
class DeclineCallReceiver : BroadcastReceiver() {

    /** Reaches the singleton CallRepository from this receiver, which Hilt does not inject. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface DeclineEntryPoint {
        fun callRepository(): CallRepository
    }

    override fun onReceive(context: Context, intent: Intent) {
        val callerId = intent.getStringExtra(EXTRA_CALLER_ID) ?: return
        val callRepository = EntryPointAccessors.fromApplication(context, DeclineEntryPoint::class.java).callRepository()
        // A later call from someone else is not declined by an old notification.
        if (callRepository.callState.value?.contactId != callerId) return
        val pending = goAsync()
        callRepository.scope.launch {
            try { callRepository.rejectCall() } finally { pending.finish() }
        }
    }

    companion object {
        private const val EXTRA_CALLER_ID = "caller_id"
    }
}
