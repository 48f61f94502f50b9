/*
 * Implements every SdpObserver callback as a no-op, so subclasses override only the callbacks they
 * need.
 */
package io.sybera.qwing.p2p

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

open class SdpObserverAdapter : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) {}
        override fun onSetFailure(error: String) {}
    }
