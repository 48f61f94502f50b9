// Stand-in replacing the org.webrtc library for the JVM host: something a video track renders to; no frames.
package org.webrtc;

public interface VideoSink {}
