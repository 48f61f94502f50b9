// Stand-in replacing the org.webrtc library for the JVM host: the audio device with its echo/noise flags; no sound.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule implements AudioDeviceModule {
  public static class Builder {
    private boolean hardwareAec;
    private boolean hardwareNs;

    public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
      hardwareAec = use;
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean use) {
      hardwareNs = use;
      return this;
    }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule(hardwareAec, hardwareNs);
    }
  }

  final boolean hardwareAec;
  final boolean hardwareNs;
  private boolean released;

  private JavaAudioDeviceModule(boolean hardwareAec, boolean hardwareNs) {
    this.hardwareAec = hardwareAec;
    this.hardwareNs = hardwareNs;
  }

  /**
   * Ignores the context, whereas the library's builder keeps it to reach the Android audio system.
   */
  public static Builder builder(Context context) { return new Builder(); }

  @Override
  public void release() { released = true; }
}
