// Stand-in replacing the org.webrtc library for the JVM host: makes peer connections, sources and tracks.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

/**
 * Builder settings, initialization options and source arguments are all ignored here; the real
 * factory applies them in native code.
 */
public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static class Builder {
      public Builder setEnableInternalTracer(boolean enable) { return this; }
      public Builder setFieldTrials(String fieldTrials) { return this; }
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }

    public static Builder builder(Context context) { return new Builder(); }
  }

  public static class Builder {
    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) { return this; }
    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
    public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
  }

  public static void initialize(InitializationOptions options) {}

  public static Builder builder() { return new Builder(); }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(rtcConfig, observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

  public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType mediaType) {
    return RtpCapabilities.of(mediaType);
  }

  /**
   * Frees nothing, unlike the real native factory.
   */
  public void dispose() {}
}
