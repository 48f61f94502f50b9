// Stand-in replacing the org.webrtc library for the JVM host: the codecs a peer offers in its SDP.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpCapabilities {
  public static class CodecCapability {
    public String name;
    public int preferredPayloadType;
    public int clockRate;
    public Integer numChannels;

    CodecCapability(String name, int payloadType, int clockRate, Integer numChannels) {
      this.name = name;
      this.preferredPayloadType = payloadType;
      this.clockRate = clockRate;
      this.numChannels = numChannels;
    }

    String rtpmap() {
      return preferredPayloadType + " " + name + "/" + clockRate + (numChannels == null ? "" : "/" + numChannels);
    }
  }

  public List<CodecCapability> codecs;

  RtpCapabilities(List<CodecCapability> codecs) { this.codecs = codecs; }

  /**
   * Gives a fixed codec list for each media type, whereas the library reports the codecs its
   * native build and factory actually support.
   */
  static RtpCapabilities of(MediaStreamTrack.MediaType type) {
    List<CodecCapability> codecs = new ArrayList<>();
    if (type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
      codecs.add(new CodecCapability("opus", 111, 48000, 2));
    } else {
      codecs.add(new CodecCapability("VP8", 96, 90000, null));
      codecs.add(new CodecCapability("VP9", 98, 90000, null));
      codecs.add(new CodecCapability("H264", 102, 90000, null));
      codecs.add(new CodecCapability("AV1", 45, 90000, null));
    }
    return new RtpCapabilities(codecs);
  }
}
