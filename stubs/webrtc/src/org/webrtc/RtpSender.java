// Stand-in replacing the org.webrtc library for the JVM host: the sending half of a transceiver; no media.
package org.webrtc;

import java.util.List;

public class RtpSender {
  volatile MediaStreamTrack track;
  List<String> streamIds;
  private RtpParameters parameters = new RtpParameters();

  public MediaStreamTrack track() { return track; }

  public RtpParameters getParameters() { return parameters; }

  public boolean setParameters(RtpParameters parameters) {
    this.parameters = parameters;
    return true;
  }
}
