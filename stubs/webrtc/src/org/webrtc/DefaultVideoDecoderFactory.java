// Stand-in replacing the org.webrtc library for the JVM host: the video decoder choice; no codecs.
package org.webrtc;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
