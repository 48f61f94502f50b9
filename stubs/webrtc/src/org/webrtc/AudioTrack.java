// Stand-in replacing the org.webrtc library for the JVM host: an audio track; no media.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) { super(id, "audio"); }
}
