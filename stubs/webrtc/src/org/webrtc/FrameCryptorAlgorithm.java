// Stand-in replacing the org.webrtc library for the JVM host: the frame encryption algorithm.
package org.webrtc;

public enum FrameCryptorAlgorithm { AES_GCM }
