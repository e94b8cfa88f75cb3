// Stand-in for org.webrtc's PeerConnection, handing the work on to webrtc-java's
// RTCPeerConnection. webrtc-java knows Unified Plan only, so addStream adds each track with the
// stream's id.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCBundlePolicy;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtcpMuxPolicy;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike org.webrtc's PeerConnection, this one ships enums with only the values the caller uses:
 * for example, BundlePolicy has no BALANCED or MAXCOMPAT.
 */
public class PeerConnection {
  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED
  }

  public enum IceConnectionState {
    NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
  }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum BundlePolicy { MAXBUNDLE }

  public enum KeyType { RSA }

  public enum RtcpMuxPolicy { REQUIRE }

  public enum SdpSemantics { PLAN_B }

  public enum TcpCandidatePolicy { DISABLED }

  public static class IceServer {
    final RTCIceServer server = new RTCIceServer();

    public static Builder builder(String url) {
      return builder(List.of(url));
    }

    public static Builder builder(List<String> urls) {
      final Builder builder = new Builder();
      builder.iceServer.server.urls = urls;
      return builder;
    }

    public static class Builder {
      private final IceServer iceServer = new IceServer();

      public Builder setUsername(String username) {
        iceServer.server.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        iceServer.server.password = password;
        return this;
      }

      /**
       * This hands back the one instance the builder sets, unlike org.webrtc, which builds a new
       * server on each call.
       */
      public IceServer createIceServer() {
        return iceServer;
      }
    }
  }

  /** The key type and SDP semantics have no webrtc-java counterpart and are left to it. */
  public static class RTCConfiguration {
    public BundlePolicy bundlePolicy;
    public KeyType keyType;
    public RtcpMuxPolicy rtcpMuxPolicy;
    public SdpSemantics sdpSemantics;
    public TcpCandidatePolicy tcpCandidatePolicy;
    private final List<IceServer> iceServers;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }

    dev.onvoid.webrtc.RTCConfiguration toRtc() {
      final dev.onvoid.webrtc.RTCConfiguration config = new dev.onvoid.webrtc.RTCConfiguration();
      iceServers.forEach(iceServer -> config.iceServers.add(iceServer.server));
      if (bundlePolicy == BundlePolicy.MAXBUNDLE) {
        config.bundlePolicy = RTCBundlePolicy.MAX_BUNDLE;
      }
      if (rtcpMuxPolicy == RtcpMuxPolicy.REQUIRE) {
        config.rtcpMuxPolicy = RTCRtcpMuxPolicy.REQUIRE;
      }
      config.portAllocatorConfig.setDisableTcp(tcpCandidatePolicy == TcpCandidatePolicy.DISABLED);
      return config;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState state);

    void onIceConnectionChange(IceConnectionState state);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState state);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
  }

  /** Feeds webrtc-java's events to an org.webrtc observer. */
  static PeerConnectionObserver adapt(Observer observer) {
    // Only these events reach the observer. onAddStream, onRemoveStream and onAddTrack are never
    // called, so remote media is not reported as org.webrtc reports it.
    return new PeerConnectionObserver() {
      @Override
      public void onSignalingChange(RTCSignalingState state) {
        observer.onSignalingChange(SignalingState.valueOf(state.name()));
      }

      @Override
      public void onIceConnectionChange(RTCIceConnectionState state) {
        observer.onIceConnectionChange(IceConnectionState.valueOf(state.name()));
      }

      @Override
      public void onIceConnectionReceivingChange(boolean receiving) {
        observer.onIceConnectionReceivingChange(receiving);
      }

      @Override
      public void onIceGatheringChange(RTCIceGatheringState state) {
        observer.onIceGatheringChange(IceGatheringState.valueOf(state.name()));
      }

      @Override
      public void onIceCandidate(RTCIceCandidate candidate) {
        observer.onIceCandidate(new IceCandidate(candidate));
      }

      @Override
      public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
        final IceCandidate[] removed = new IceCandidate[candidates.length];
        for (int i = 0; i < candidates.length; i++) {
          removed[i] = new IceCandidate(candidates[i]);
        }
        observer.onIceCandidatesRemoved(removed);
      }

      @Override
      public void onDataChannel(dev.onvoid.webrtc.RTCDataChannel dataChannel) {
        observer.onDataChannel(new DataChannel(dataChannel));
      }

      @Override
      public void onRenegotiationNeeded() {
        observer.onRenegotiationNeeded();
      }
    };
  }

  private final RTCPeerConnection connection;
  private final PeerConnectionFactory factory;
  private final List<DataChannel> dataChannels = new ArrayList<>();

  PeerConnection(RTCPeerConnection connection, PeerConnectionFactory factory) {
    this.connection = connection;
    this.factory = factory;
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    // The given init is ignored and webrtc-java's defaults are used, where org.webrtc applies the
    // init's ordering, retransmit and id settings.
    final DataChannel dataChannel = new DataChannel(connection.createDataChannel(label, new RTCDataChannelInit()));
    dataChannels.add(dataChannel);
    return dataChannel;
  }

  public boolean addStream(MediaStream stream) {
    stream.tracks.forEach(track -> connection.addTrack(track.track, List.of(stream.id)));
    return true;
  }

  public void createOffer(SdpObserver observer, MediaConstraints constraints) {
    // The constraints are ignored and default offer options are used.
    connection.createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
      @Override
      public void onSuccess(dev.onvoid.webrtc.RTCSessionDescription description) {
        observer.onCreateSuccess(new SessionDescription(description));
      }

      @Override
      public void onFailure(String error) {
        observer.onCreateFailure(error);
      }
    });
  }

  public void setLocalDescription(SdpObserver observer, SessionDescription description) {
    connection.setLocalDescription(description.toRtc(), setObserver(observer));
  }

  /** webrtc-java throws on an SDP that it cannot parse, where org.webrtc reports a set failure. */
  public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
    try {
      connection.setRemoteDescription(description.toRtc(), setObserver(observer));
    } catch (Error e) {
      observer.onSetFailure(e.getMessage());
    }
  }

  private static SetSessionDescriptionObserver setObserver(SdpObserver observer) {
    return new SetSessionDescriptionObserver() {
      @Override
      public void onSuccess() {
        observer.onSetSuccess();
      }

      @Override
      public void onFailure(String error) {
        observer.onSetFailure(error);
      }
    };
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    try {
      connection.addIceCandidate(candidate.toRtc());
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    connection.getStats(report -> callback.onStatsDelivered(new RTCStatsReport(report)));
  }

  /**
   * Closes the connection, disposes its data channels and then the factory that made it: each
   * factory here makes one connection, and an undisposed factory may keep the JVM from ending.
   */
  public void close() {
    connection.close();
    dataChannels.forEach(DataChannel::dispose);
    factory.dispose();
  }
}
