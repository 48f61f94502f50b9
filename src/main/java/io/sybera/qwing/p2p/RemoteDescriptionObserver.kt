/*
 * Passes the result of setRemoteDescription to an optional callback as true or false, logging the
 * first eight characters of the contact id either way. A null callback means the result is only
 * logged.
 */
package io.sybera.qwing.p2p

import android.util.Log

class RemoteDescriptionObserver(
    private val contactId: String,
    private val callback: ((Boolean) -> Unit)?
) : SdpObserverAdapter() {

    override fun onSetSuccess() {
        Log.d("WebRTCManager", "Remote description set for ${contactId.take(8)}")
        callback?.invoke(true)
    }

    override fun onSetFailure(error: String) {
        Log.e("WebRTCManager", "setRemoteDescription failed for ${contactId.take(8)}: $error")
        callback?.invoke(false)
    }
}
