// Stand-in replacing the org.webrtc library for the JVM host: offer/answer constraints.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the real class, it has no optional constraint list.
 */
public class MediaConstraints {
  public static class KeyValuePair {
    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() { return key; }
    public String getValue() { return value; }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();

  boolean isTrue(String key) {
    for (KeyValuePair p : mandatory) if (p.key.equals(key)) return "true".equals(p.value);
    return false;
  }
}
