// Stand-in replacing the org.webrtc library for the JVM host: SDP text, a loopback TCP candidate, data channels over it.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs the offer/answer flow on one signalling thread but, unlike libwebrtc, carries no media and
 * runs no ICE, DTLS or SCTP. Each side offers its loopback TCP listening socket as a host
 * candidate. The first offerer dials the other side's candidates and sends a ufrag/password hello,
 * and the acceptor answers OK. Data channels then share that one socket as frames of a type byte,
 * channel id, payload length and payload. The dialer numbers its channels 0, 2, 4 and the acceptor
 * 1, 3, 5.
 */
public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
  public enum IceTransportsType { RELAY, NOHOST, ALL }
  public enum BundlePolicy { MAXBUNDLE }
  public enum RtcpMuxPolicy { REQUIRE }
  public enum SdpSemantics { UNIFIED_PLAN }
  public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    void onConnectionChange(PeerConnectionState newState);
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) { return new Builder(urls); }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) { this.urls = urls; }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() { return new IceServer(urls, username, password); }
    }
  }

  /**
   * This class reads only iceTransportsType; libwebrtc applies the other settings, but here they
   * change nothing.
   */
  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public BundlePolicy bundlePolicy;
    public RtcpMuxPolicy rtcpMuxPolicy;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public ContinualGatheringPolicy continualGatheringPolicy;
    public int iceCheckMinInterval;
    public int iceConnectionReceivingTimeout;
    public int iceBackupCandidatePairPingInterval;
    public boolean audioJitterBufferFastAccelerate;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  // One m-section: its mid, kind, the remote's direction, and the transceiver behind it.
  private static class Section {
    final String kind;
    String mid;
    String dir = "sendrecv";
    RtpTransceiver transceiver;

    Section(String kind, String mid) {
      this.kind = kind;
      this.mid = mid;
    }
  }

  static final int FRAME_OPEN = 1;
  static final int FRAME_TEXT = 2;
  static final int FRAME_BINARY = 3;
  static final int FRAME_CLOSE = 4;
  private static final SecureRandom RANDOM = new SecureRandom();

  private volatile RTCConfiguration config;
  private final Observer observer;
  // The signalling thread: SDP operations and state callbacks run here in call order.
  private final ExecutorService ops = Executors.newSingleThreadExecutor(r -> daemon(r, "webrtc-signaling"));
  private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
  /**
   * Random bytes in fingerprint form; unlike libwebrtc, no certificate or DTLS handshake stands
   * behind it.
   */
  private final String fingerprint = hex(32, ":");
  private int sdpVersion;
  private volatile String iceUfrag = hex(4, "");
  private volatile String icePwd = hex(12, "");
  private volatile String remoteUfrag;
  private String remotePwd;
  private String gatheredUfrag;
  private Boolean controlling;
  private volatile SessionDescription localDescription;
  private volatile SessionDescription remoteDescription;
  private SessionDescription stableLocalDescription;
  private List<Section> sections = new ArrayList<>();
  private List<Section> stableSections = sections;
  private List<Section> offeredSections;
  private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
  private final List<DataChannel> channels = new CopyOnWriteArrayList<>();
  private boolean wantsData;
  private final List<InetSocketAddress> remoteCandidates = new ArrayList<>();
  private ServerSocket listener;
  private volatile Socket transport;
  private DataOutputStream out;
  private final Object writeLock = new Object();
  private int nextChannelId;
  private SignalingState signalingState = SignalingState.STABLE;
  private IceConnectionState iceState = IceConnectionState.NEW;
  private PeerConnectionState connectionState = PeerConnectionState.NEW;
  private IceGatheringState gatheringState = IceGatheringState.NEW;
  private volatile boolean closed;

  PeerConnection(RTCConfiguration config, Observer observer) {
    this.config = config;
    this.observer = observer;
  }

  public SessionDescription getLocalDescription() { return localDescription; }

  public SessionDescription getRemoteDescription() { return remoteDescription; }

  /**
   * Always returns true and only swaps the stored config, whereas libwebrtc can reject a change
   * and return false.
   */
  public boolean setConfiguration(RTCConfiguration config) {
    this.config = config;
    return true;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    submit(() -> {
      if (constraints.isTrue("IceRestart")) newIceCredentials();
      if (constraints.isTrue("OfferToReceiveAudio")) receive(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
      if (constraints.isTrue("OfferToReceiveVideo")) receive(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
      List<Section> list = new ArrayList<>(sections);
      for (RtpTransceiver t : transceivers) {
        if (t.mid != null) continue;
        Section s = new Section(t.kind(), String.valueOf(list.size()));
        s.transceiver = t;
        list.add(s);
      }
      if (wantsData && list.stream().noneMatch(s -> s.transceiver == null)) {
        list.add(new Section("application", String.valueOf(list.size())));
      }
      offeredSections = list;
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(list, true)));
    }, () -> sdpObserver.onCreateFailure("PeerConnection is closed"));
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    submit(() -> {
      if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        sdpObserver.onCreateFailure("createAnswer called in state " + signalingState);
        return;
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(sections, false)));
    }, () -> sdpObserver.onCreateFailure("PeerConnection is closed"));
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    submit(() -> {
      if (sdp.type == SessionDescription.Type.ROLLBACK) {
        if (signalingState != SignalingState.HAVE_LOCAL_OFFER) {
          sdpObserver.onSetFailure("Rollback called in state " + signalingState);
          return;
        }
        for (Section s : sections) if (s.transceiver != null && !stableSections.contains(s)) s.transceiver.mid = null;
        sections = stableSections;
        localDescription = stableLocalDescription;
        setSignaling(SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        return;
      }
      boolean offer = sdp.type == SessionDescription.Type.OFFER;
      if (offer ? signalingState == SignalingState.HAVE_REMOTE_OFFER || offeredSections == null
          : signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        sdpObserver.onSetFailure("setLocalDescription(" + sdp.type + ") called in state " + signalingState);
        return;
      }
      if (offer) {
        if (signalingState == SignalingState.STABLE) {
          stableSections = sections;
          stableLocalDescription = localDescription;
        }
        sections = offeredSections;
        for (Section s : sections) if (s.transceiver != null) s.transceiver.mid = s.mid;
        if (controlling == null) controlling = true;
      }
      localDescription = sdp;
      setSignaling(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
      sdpObserver.onSetSuccess();
      gather();
      tryConnect();
    }, () -> sdpObserver.onSetFailure("PeerConnection is closed"));
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    submit(() -> {
      boolean offer = sdp.type == SessionDescription.Type.OFFER;
      String ufrag = attribute(sdp.description, "a=ice-ufrag:");
      String pwd = attribute(sdp.description, "a=ice-pwd:");
      if (offer == (signalingState == SignalingState.HAVE_LOCAL_OFFER) || ufrag == null || pwd == null) {
        sdpObserver.onSetFailure("setRemoteDescription(" + sdp.type + ") failed in state " + signalingState);
        return;
      }
      for (Section r : parseSections(sdp.description)) {
        Section s = section(r.mid);
        if (s == null && offer) {
          s = new Section(r.kind, r.mid);
          if (!"application".equals(r.kind)) s.transceiver = attach(r.kind, r.mid);
          sections = new ArrayList<>(sections);
          sections.add(s);
        }
        if (s == null) continue;
        s.dir = r.dir;
      }
      if (offer) {
        if (controlling == null) controlling = false;
        // The remote restarted ICE, so this side answers with new credentials too.
        if (remoteUfrag != null && !remoteUfrag.equals(ufrag)) newIceCredentials();
      }
      if (!ufrag.equals(remoteUfrag)) remoteCandidates.clear();
      remoteUfrag = ufrag;
      remotePwd = pwd;
      remoteDescription = sdp;
      setSignaling(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
      for (Section s : sections) {
        RtpTransceiver t = s.transceiver;
        if (t == null || t.remoteSending || !s.dir.startsWith("send")) continue;
        t.remoteSending = true;
        // Each remote track gets a fresh empty MediaStream; the a=msid stream ids are never read,
        // unlike libwebrtc.
        observer.onAddTrack(t.receiver, new MediaStream[] {new MediaStream()});
      }
      sdpObserver.onSetSuccess();
      tryConnect();
    }, () -> sdpObserver.onSetFailure("PeerConnection is closed"));
  }

  // Candidates are checked in call order after the descriptions; one whose ufrag is not the
  // remote description's (another session's) is dropped.
  public boolean addIceCandidate(IceCandidate candidate) {
    submit(() -> {
      String[] p = candidate.sdp.replaceFirst("^candidate:", "").split(" ");
      if (remoteDescription == null || p.length < 6 || !"tcp".equalsIgnoreCase(p[2])) return;
      for (int i = 6; i + 1 < p.length; i++) if (p[i].equals("ufrag") && !p[i + 1].equals(remoteUfrag)) return;
      // Only loopback TCP host candidates are kept, so UDP, reflexive, relay or non-loopback
      // candidates that real ICE would try are dropped.
      if (!p[4].equals("127.0.0.1") && !p[4].equals("::1")) return;
      remoteCandidates.add(new InetSocketAddress(p[4], Integer.parseInt(p[5])));
      tryConnect();
    }, null);
    // Returns true before the candidate is even examined, whereas libwebrtc reports false for a
    // candidate it cannot add.
    return true;
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    // Of Init only ordered is read, so any other channel options it carries have no effect here.
    DataChannel dc = new DataChannel(this, label, init.ordered, -1, DataChannel.State.CONNECTING);
    synchronized (this) {
      wantsData = true;
      channels.add(dc);
      if (transport != null) announce(dc);
    }
    return dc;
  }

  /**
   * Nothing here ever calls onRenegotiationNeeded, while libwebrtc fires it after addTrack or a
   * first data channel.
   */
  public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    MediaStreamTrack.MediaType type = "audio".equals(track.kind())
        ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    RtpTransceiver t = null;
    for (RtpTransceiver c : transceivers) if (c.mediaType == type && c.sender.track == null) { t = c; break; }
    if (t == null) transceivers.add(t = new RtpTransceiver(type));
    t.sender.streamIds = streamIds;
    t.sender.track = track;
    return t.sender;
  }

  public List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

  public List<RtpSender> getSenders() {
    List<RtpSender> list = new ArrayList<>();
    for (RtpTransceiver t : transceivers) list.add(t.sender);
    return list;
  }

  public List<RtpReceiver> getReceivers() {
    List<RtpReceiver> list = new ArrayList<>();
    for (RtpTransceiver t : transceivers) list.add(t.receiver);
    return list;
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    Runnable deliver = () -> {
      Map<String, RTCStats> map = new HashMap<>();
      Socket t = transport;
      if (t != null) {
        map.put("CP", new RTCStats("candidate-pair",
            Map.of("state", "succeeded", "localCandidateId", "L", "remoteCandidateId", "R")));
        map.put("L", new RTCStats("local-candidate",
            Map.of("candidateType", "host", "protocol", "tcp", "address", "127.0.0.1", "port", t.getLocalPort())));
        map.put("R", new RTCStats("remote-candidate",
            Map.of("candidateType", "host", "protocol", "tcp", "address", "127.0.0.1", "port", t.getPort())));
      }
      callback.onStatsDelivered(new RTCStatsReport(map));
    };
    submit(deliver, deliver);
  }

  public void close() {
    synchronized (this) {
      if (closed) return;
      closed = true;
      closeQuietly(listener);
      Socket t = transport;
      transport = null;
      synchronized (writeLock) { out = null; }
      closeQuietly(t);
      for (DataChannel dc : channels) dc.setState(DataChannel.State.CLOSED);
      setSignaling(SignalingState.CLOSED);
      setIce(IceConnectionState.CLOSED);
      setConnection(PeerConnectionState.CLOSED);
    }
  }

  public void dispose() {
    close();
    ops.shutdown();
  }

  boolean sendFrame(int type, int id, byte[] payload) {
    synchronized (writeLock) {
      if (out == null) return false;
      try {
        out.writeByte(type);
        out.writeInt(id);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
        return true;
      } catch (IOException e) {
        return false;
      }
    }
  }

  private void submit(Runnable task, Runnable whenClosed) {
    try {
      ops.execute(() -> {
        synchronized (this) {
          if (!closed) task.run();
          else if (whenClosed != null) whenClosed.run();
        }
      });
    } catch (RejectedExecutionException e) {
      // disposed
    }
  }

  // The one host candidate: this peer's loopback listening socket. RELAY and NOHOST allow no
  // host candidate, and no TURN/STUN server is reached here, so they gather none.
  private void gather() {
    if (iceUfrag.equals(gatheredUfrag)) return;
    gatheredUfrag = iceUfrag;
    setGathering(IceGatheringState.GATHERING);
    if (config.iceTransportsType == IceTransportsType.ALL) {
      try {
        if (listener == null) {
          ServerSocket l = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
          listener = l;
          daemon(() -> acceptLoop(l), "webrtc-ice-listen").start();
        }
        observer.onIceCandidate(new IceCandidate(sections.isEmpty() ? "0" : sections.get(0).mid, 0,
            "candidate:1 1 tcp 1518280447 127.0.0.1 " + listener.getLocalPort()
                + " typ host tcptype passive generation 0 ufrag " + iceUfrag + " network-id 1"));
      } catch (IOException e) {
        // no host candidate
      }
    }
    setGathering(IceGatheringState.COMPLETE);
  }

  // The controlling side (the first offerer) dials the remote candidates; the other side accepts.
  // Either proves it read the other's SDP: "<acceptor ufrag>:<dialer ufrag> <acceptor pwd>".
  private void tryConnect() {
    if (transport != null || localDescription == null || remoteDescription == null) return;
    setIce(IceConnectionState.CHECKING);
    setConnection(PeerConnectionState.CONNECTING);
    if (!Boolean.TRUE.equals(controlling) || remoteCandidates.isEmpty()) return;
    for (InetSocketAddress address : remoteCandidates) {
      Socket s = new Socket();
      try {
        s.connect(address, 2000);
        s.setSoTimeout(5000);
        new DataOutputStream(s.getOutputStream()).writeUTF(remoteUfrag + ":" + iceUfrag + " " + remotePwd);
        if ("OK".equals(new DataInputStream(s.getInputStream()).readUTF())) {
          s.setSoTimeout(0);
          adopt(s, true);
          return;
        }
      } catch (IOException e) {
        // try the next candidate
      }
      closeQuietly(s);
    }
    // Failure is declared after one pass over the known candidates, whereas libwebrtc keeps
    // checking for a while before reporting FAILED.
    setIce(IceConnectionState.FAILED);
    setConnection(PeerConnectionState.FAILED);
  }

  private void acceptLoop(ServerSocket l) {
    while (!l.isClosed()) {
      Socket s = null;
      try {
        s = l.accept();
        s.setSoTimeout(5000);
        String hello = new DataInputStream(s.getInputStream()).readUTF();
        if (transport == null && hello.equals(iceUfrag + ":" + remoteUfrag + " " + icePwd)) {
          new DataOutputStream(s.getOutputStream()).writeUTF("OK");
          s.setSoTimeout(0);
          Socket accepted = s;
          submit(() -> adopt(accepted, false), () -> closeQuietly(accepted));
          continue;
        }
      } catch (IOException e) {
        // a failed check, or the listener closed
      }
      closeQuietly(s);
    }
  }

  private void adopt(Socket s, boolean dialer) {
    if (transport != null) {
      closeQuietly(s);
      return;
    }
    try {
      DataOutputStream o = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
      synchronized (writeLock) { out = o; }
    } catch (IOException e) {
      closeQuietly(s);
      return;
    }
    transport = s;
    nextChannelId = dialer ? 0 : 1;
    setIce(IceConnectionState.CONNECTED);
    setConnection(PeerConnectionState.CONNECTED);
    for (DataChannel dc : channels) if (dc.id < 0) announce(dc);
    daemon(() -> readLoop(s), "webrtc-transport").start();
  }

  private void announce(DataChannel dc) {
    dc.id = nextChannelId;
    nextChannelId += 2;
    byte[] label = dc.label().getBytes(StandardCharsets.UTF_8);
    byte[] payload = new byte[label.length + 1];
    payload[0] = (byte) (dc.ordered ? 1 : 0);
    System.arraycopy(label, 0, payload, 1, label.length);
    if (sendFrame(FRAME_OPEN, dc.id, payload)) dc.setState(DataChannel.State.OPEN);
  }

  private void readLoop(Socket s) {
    try {
      DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
      while (true) {
        int type = in.readByte();
        int id = in.readInt();
        byte[] payload = new byte[in.readInt()];
        in.readFully(payload);
        if (type == FRAME_OPEN) {
          DataChannel dc = new DataChannel(this, new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8),
              payload[0] == 1, id, DataChannel.State.OPEN);
          channels.add(dc);
          observer.onDataChannel(dc);
          continue;
        }
        for (DataChannel dc : channels) {
          if (dc.id != id) continue;
          if (type == FRAME_CLOSE) {
            channels.remove(dc);
            dc.setState(DataChannel.State.CLOSING);
            dc.setState(DataChannel.State.CLOSED);
          } else if (dc.state() == DataChannel.State.OPEN) {
            dc.receive(new DataChannel.Buffer(ByteBuffer.wrap(payload), type == FRAME_BINARY));
          }
        }
      }
    } catch (IOException e) {
      submit(() -> lost(s), null);
    }
  }

  // The other peer closed or went away: its channels close and the connection fails.
  private void lost(Socket s) {
    if (transport != s) return;
    transport = null;
    synchronized (writeLock) { out = null; }
    closeQuietly(s);
    for (DataChannel dc : channels) dc.setState(DataChannel.State.CLOSED);
    channels.clear();
    // Unlike libwebrtc, DISCONNECTED is followed at once by FAILED, so a lost socket never
    // recovers.
    setIce(IceConnectionState.DISCONNECTED);
    setConnection(PeerConnectionState.DISCONNECTED);
    setIce(IceConnectionState.FAILED);
    setConnection(PeerConnectionState.FAILED);
  }

  private String sdp(List<Section> list, boolean offer) {
    StringBuilder b = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++sdpVersion)
        .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
    for (Section s : list) b.append(' ').append(s.mid);
    b.append("\r\n");
    for (Section s : list) {
      RtpTransceiver t = s.transceiver;
      if (t == null) {
        b.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
      } else {
        b.append("m=").append(s.kind).append(" 9 UDP/TLS/RTP/SAVPF");
        for (RtpCapabilities.CodecCapability c : t.codecs()) b.append(' ').append(c.preferredPayloadType);
        b.append("\r\n");
      }
      b.append("c=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd)
          .append("\r\na=fingerprint:sha-256 ").append(fingerprint).append("\r\na=setup:").append(offer ? "actpass" : "active")
          .append("\r\na=mid:").append(s.mid).append("\r\n");
      if (t == null) {
        b.append("a=sctp-port:5000\r\n");
        continue;
      }
      MediaStreamTrack track = t.sender.track;
      boolean send = track != null && (offer || s.dir.endsWith("recv"));
      boolean recv = offer || s.dir.startsWith("send");
      b.append(send ? (recv ? "a=sendrecv" : "a=sendonly") : (recv ? "a=recvonly" : "a=inactive")).append("\r\n");
      if (send) {
        String stream = t.sender.streamIds == null || t.sender.streamIds.isEmpty() ? "-" : t.sender.streamIds.get(0);
        b.append("a=msid:").append(stream).append(' ').append(track.id()).append("\r\n");
      }
      b.append("a=rtcp-mux\r\n");
      for (RtpCapabilities.CodecCapability c : t.codecs()) b.append("a=rtpmap:").append(c.rtpmap()).append("\r\n");
    }
    return b.toString();
  }

  private static List<Section> parseSections(String sdp) {
    List<Section> list = new ArrayList<>();
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        list.add(new Section(line.substring(2, Math.max(2, line.indexOf(' '))), String.valueOf(list.size())));
        continue;
      }
      if (list.isEmpty()) continue;
      Section s = list.get(list.size() - 1);
      if (line.startsWith("a=mid:")) s.mid = line.substring(6);
      else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) s.dir = line.substring(2);
    }
    return list;
  }

  private static String attribute(String sdp, String prefix) {
    for (String line : sdp.split("\r?\n")) if (line.startsWith(prefix)) return line.substring(prefix.length()).trim();
    return null;
  }

  private Section section(String mid) {
    for (Section s : sections) if (s.mid.equals(mid)) return s;
    return null;
  }

  // A remote audio/video m-section takes a local transceiver of that kind not yet in use, else a new one.
  private RtpTransceiver attach(String kind, String mid) {
    MediaStreamTrack.MediaType type = "audio".equals(kind)
        ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    RtpTransceiver t = null;
    for (RtpTransceiver c : transceivers) if (c.mediaType == type && c.mid == null) { t = c; break; }
    if (t == null) transceivers.add(t = new RtpTransceiver(type));
    t.mid = mid;
    return t;
  }

  private void receive(MediaStreamTrack.MediaType type) {
    for (RtpTransceiver t : transceivers) if (t.mediaType == type) return;
    transceivers.add(new RtpTransceiver(type));
  }

  private void newIceCredentials() {
    iceUfrag = hex(4, "");
    icePwd = hex(12, "");
  }

  private void setSignaling(SignalingState s) {
    if (signalingState == s) return;
    signalingState = s;
    observer.onSignalingChange(s);
  }

  private void setIce(IceConnectionState s) {
    if (iceState == s) return;
    iceState = s;
    observer.onIceConnectionChange(s);
  }

  private void setConnection(PeerConnectionState s) {
    if (connectionState == s) return;
    connectionState = s;
    observer.onConnectionChange(s);
  }

  private void setGathering(IceGatheringState s) {
    if (gatheringState == s) return;
    gatheringState = s;
    observer.onIceGatheringChange(s);
  }

  private static String hex(int bytes, String separator) {
    byte[] b = new byte[bytes];
    RANDOM.nextBytes(b);
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(s.length() == 0 ? "" : separator).append(String.format("%02X", x));
    return s.toString();
  }

  private static Thread daemon(Runnable r, String name) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    return t;
  }

  private static void closeQuietly(Closeable c) {
    if (c == null) return;
    try {
      c.close();
    } catch (IOException e) {
      // already closed
    }
  }
}
