// Stand-in replacing the org.webrtc library for the JVM host: keeps the shared frame keys; encrypts nothing.
package org.webrtc;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FrameCryptorKeyProvider {
  private final Map<Integer, byte[]> sharedKeys = new ConcurrentHashMap<>();

  public boolean setSharedKey(int index, byte[] key) {
    sharedKeys.put(index, key.clone());
    return true;
  }

  public void dispose() {
    for (byte[] key : sharedKeys.values()) Arrays.fill(key, (byte) 0);
    sharedKeys.clear();
  }

  boolean hasKey() { return !sharedKeys.isEmpty(); }
}
