// Stand-in replacing the org.webrtc library for the JVM host: the stream a remote track arrives in.
package org.webrtc;

public class MediaStream {
  MediaStream() {}
}
