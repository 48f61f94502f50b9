// Stand-in replacing the org.webrtc library for the JVM host: an EGL context holder; no GPU.
package org.webrtc;

public class EglBase {
  public static class Context {}

  private final Context context = new Context();

  public static EglBase create() { return new EglBase(); }

  public Context getEglBaseContext() { return context; }

  public void release() {}
}
