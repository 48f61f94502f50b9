// Stand-in replacing the org.webrtc library for the JVM host: the audio device; no sound.
package org.webrtc.audio;

public interface AudioDeviceModule {
  void release();
}
