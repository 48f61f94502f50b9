// Stand-in replacing the org.webrtc library for the JVM host: a data channel whose bytes travel over its peer connection's loopback socket.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {
  public static class Init {
    public boolean ordered = true;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);
    void onStateChange();
    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  private final PeerConnection pc;
  private final String label;
  final boolean ordered;
  volatile int id;
  private volatile State state;
  private volatile Observer observer;
  // Messages that arrive before an observer is registered wait here.
  private final List<Buffer> pending = new ArrayList<>();

  DataChannel(PeerConnection pc, String label, boolean ordered, int id, State state) {
    this.pc = pc;
    this.label = label;
    this.ordered = ordered;
    this.id = id;
    this.state = state;
  }

  public String label() { return label; }

  public State state() { return state; }

  public synchronized void registerObserver(Observer observer) {
    this.observer = observer;
    for (Buffer b : pending) observer.onMessage(b);
    pending.clear();
  }

  public boolean send(Buffer buffer) {
    if (state != State.OPEN) return false;
    byte[] bytes = new byte[buffer.data.remaining()];
    buffer.data.get(bytes);
    return pc.sendFrame(buffer.binary ? PeerConnection.FRAME_BINARY : PeerConnection.FRAME_TEXT, id, bytes);
  }

  public void close() {
    if (state == State.CLOSING || state == State.CLOSED) return;
    setState(State.CLOSING);
    if (id >= 0) pc.sendFrame(PeerConnection.FRAME_CLOSE, id, new byte[0]);
    // Reaches CLOSED at once without waiting for the peer, whereas the real channel stays CLOSING
    // until the close completes asynchronously.
    setState(State.CLOSED);
  }

  /**
   * Only drops the observer, and the channel stays usable, whereas a real disposed channel frees
   * its native object.
   */
  public void dispose() { observer = null; }

  synchronized void receive(Buffer buffer) {
    if (observer == null) pending.add(buffer);
    else observer.onMessage(buffer);
  }

  void setState(State newState) {
    if (state == newState) return;
    state = newState;
    Observer o = observer;
    if (o != null) o.onStateChange();
  }
}
