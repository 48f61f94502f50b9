/*
 * Gives each codec a fixed rank so that a sort puts the preferred ones first.
 */
package io.sybera.qwing.p2p

import org.webrtc.RtpCapabilities

/** Orders video codecs as H264, VP8, VP9, AV1, then all others. */
class CodecPreferenceComparator : java.util.Comparator<RtpCapabilities.CodecCapability> {
    override fun compare(c1: RtpCapabilities.CodecCapability, c2: RtpCapabilities.CodecCapability): Int {
        fun score(codec: RtpCapabilities.CodecCapability): Int {
            // Names are upper-cased first, so "h264" and "H264" both rank 0. Every unknown name
            // ranks 4 and they compare equal, so a stable sort keeps their original order.
            return when (codec.name.uppercase()) {
                "H264" -> 0
                "VP8"   -> 1
                "VP9"   -> 2
                "AV1"   -> 3
                else -> 4
            }
        }
        return score(c1).compareTo(score(c2))
    }
}
