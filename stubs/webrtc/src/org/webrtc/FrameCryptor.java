// Stand-in replacing the org.webrtc library for the JVM host: keeps its enabled flag and reports OK once enabled with a key; no frames.
package org.webrtc;

public class FrameCryptor {
  public enum FrameCryptionState { NEW, OK, ENCRYPTIONFAILED, DECRYPTIONFAILED, MISSINGKEY, INTERNALERROR }

  public interface Observer {
    void onFrameCryptionStateChanged(String participantId, FrameCryptionState newState);
  }

  private final String participantId;
  private final FrameCryptorKeyProvider keyProvider;
  private boolean enabled;
  private Observer observer;

  FrameCryptor(String participantId, FrameCryptorKeyProvider keyProvider) {
    this.participantId = participantId;
    this.keyProvider = keyProvider;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    report();
  }

  public void setObserver(Observer observer) {
    this.observer = observer;
    report();
  }

  public void dispose() {
    enabled = false;
    observer = null;
  }

  private void report() {
    if (enabled && observer != null) {
      observer.onFrameCryptionStateChanged(participantId,
          keyProvider.hasKey() ? FrameCryptionState.OK : FrameCryptionState.MISSINGKEY);
    }
  }
}
