// Stand-in replacing the org.webrtc library for the JVM host: the send parameters a sender keeps.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public enum DegradationPreference { MAINTAIN_FRAMERATE }

  public static class Encoding {
    public Integer maxBitrateBps;
    public Integer maxFramerate;
  }

  public DegradationPreference degradationPreference;
  public final List<Encoding> encodings = new ArrayList<>();

  RtpParameters() { encodings.add(new Encoding()); }
}
