// Stand-in replacing the org.webrtc library for the JVM host: makes frame cryptors and key providers.
package org.webrtc;

/**
 * Every setting is ignored here, and the cryptors it makes encrypt no frames, unlike native
 * WebRTC.
 */
public class FrameCryptorFactory {
  public static FrameCryptorKeyProvider createFrameCryptorKeyProvider(boolean sharedKey, byte[] ratchetSalt,
      int ratchetWindowSize, byte[] uncryptedMagicBytes, int failureTolerance, int keyRingSize,
      boolean discardFrameWhenCryptorNotReady) {
    return new FrameCryptorKeyProvider();
  }

  public static FrameCryptor createFrameCryptorForRtpSender(PeerConnectionFactory factory, RtpSender rtpSender,
      String participantId, FrameCryptorAlgorithm algorithm, FrameCryptorKeyProvider keyProvider) {
    return new FrameCryptor(participantId, keyProvider);
  }

  public static FrameCryptor createFrameCryptorForRtpReceiver(PeerConnectionFactory factory, RtpReceiver rtpReceiver,
      String participantId, FrameCryptorAlgorithm algorithm, FrameCryptorKeyProvider keyProvider) {
    return new FrameCryptor(participantId, keyProvider);
  }
}
