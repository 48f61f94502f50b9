// Stand-in replacing the org.webrtc library for the JVM host: the microphone source; no audio.
package org.webrtc;

public class AudioSource {
  public void dispose() {}
}
