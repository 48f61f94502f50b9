package io.sybera.qwing.p2p

private const val TAG = "WebRTCManager"
private const val VIDEO_CAPTURE_WIDTH = 1280
private const val VIDEO_CAPTURE_HEIGHT = 720
private const val VIDEO_MAX_FRAMERATE = 30
/**
 * Bits per second, so 2_500_000 is 2.5 Mbps, about 312 KB of data each second at the cap.
 */
private const val VIDEO_MAX_BITRATE_BPS = 2_500_000

/**
 * Opus fmtp parameters.
 *
 *  + stereo=0 + sprop-stereo=0: mono.
 *  + cbr=0: VBR explicitly.
 *  + maxaveragebitrate=24000: 24 kbps.
 *  + usedtx=0: continuous transmission (DTX off).
 *  + useinbandfec=1: in-band FEC.
 */
private const val OPUS_FMTP_TUNING =
    "useinbandfec=1;usedtx=0;maxaveragebitrate=24000;stereo=0;sprop-stereo=0;cbr=0"
