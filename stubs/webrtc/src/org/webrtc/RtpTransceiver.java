// Stand-in replacing the org.webrtc library for the JVM host: one audio or video m-line of a peer connection.
package org.webrtc;

import java.util.List;
import java.util.UUID;

public class RtpTransceiver {
  final MediaStreamTrack.MediaType mediaType;
  final RtpSender sender = new RtpSender();
  final RtpReceiver receiver;
  String mid;
  boolean remoteSending;
  private volatile List<RtpCapabilities.CodecCapability> codecs;

  RtpTransceiver(MediaStreamTrack.MediaType mediaType) {
    this.mediaType = mediaType;
    String id = UUID.randomUUID().toString();
    receiver = new RtpReceiver(mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? new AudioTrack(id) : new VideoTrack(id));
    codecs = RtpCapabilities.of(mediaType).codecs;
  }

  public MediaStreamTrack.MediaType getMediaType() { return mediaType; }

  /**
   * Keeps the list as given with no check, whereas the library hands it to native code that
   * validates it against the supported codecs.
   */
  public void setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) { this.codecs = codecs; }

  String kind() { return mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video"; }

  List<RtpCapabilities.CodecCapability> codecs() { return codecs; }
}
