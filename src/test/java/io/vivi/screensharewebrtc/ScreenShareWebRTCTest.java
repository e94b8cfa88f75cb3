/*
 * Tests the ScreenShareWebRTC plugin against a real peer in the JVM. The service is built by
 * Robolectric and bound to the app, and the consent is granted. The SDP offer that reaches the web
 * side as a plugin message is answered by a webrtc-java peer, and the answer and ICE candidates go
 * back through bridge calls. Once connected, the test checks the stats sent over the data channel,
 * the capture rate, the rotation after a landscape change, and the stop. Peer callbacks run on
 * webrtc threads and reach the test through the blocking queues.
 */
package io.vivi.screensharewebrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import dev.onvoid.webrtc.media.video.VideoTrack;
import io.vivi.Consent;
import io.vivi.WebSide;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The test is the remote peer, on webrtc-java directly; the signalling goes through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareWebRTCTest {
  /**
   * Filled on webrtc-java's threads and read by the test thread with timed polls.
   */
  private final BlockingQueue<RTCIceCandidate> peerCandidates = new LinkedBlockingQueue<>();
  private final BlockingQueue<String> peerMessages = new LinkedBlockingQueue<>();
  private final BlockingQueue<Integer> frameWidths = new LinkedBlockingQueue<>();

  private final PeerConnectionObserver peerObserver = new PeerConnectionObserver() {
    @Override
    public void onIceCandidate(RTCIceCandidate candidate) {
      peerCandidates.add(candidate);
    }

    @Override
    public void onTrack(RTCRtpTransceiver transceiver) {
      // Only video tracks get a sink; it records each frame's width, which shows both the capture
      // size and the rotation.
      if (transceiver.getReceiver().getTrack() instanceof VideoTrack) {
        ((VideoTrack) transceiver.getReceiver().getTrack()).addSink(frame -> frameWidths.add(frame.buffer.getWidth()));
      }
    }

    @Override
    public void onDataChannel(RTCDataChannel channel) {
      channel.registerObserver(new RTCDataChannelObserver() {
        @Override
        public void onBufferedAmountChange(long previousAmount) {}

        @Override
        public void onStateChange() {}

        @Override
        public void onMessage(RTCDataChannelBuffer buffer) {
          peerMessages.add(StandardCharsets.UTF_8.decode(buffer.data).toString());
        }
      });
    }
  };

  /**
   * Strips the bridge framing: the first space from index 4 ends the callback id, so a message
   * such as "S01 id {...}" yields "{...}".
   */
  private static JSONObject json(String message) throws Exception {
    return new JSONObject(message.substring(message.indexOf(' ', 4) + 1));
  }

  /**
   * Turns a webrtc-java callback into a future, so a failure surfaces as an AssertionError when
   * the test waits on it.
   */
  private static SetSessionDescriptionObserver done(CompletableFuture<Void> future) {
    return new SetSessionDescriptionObserver() {
      @Override
      public void onSuccess() {
        future.complete(null);
      }

      @Override
      public void onFailure(String error) {
        future.completeExceptionally(new AssertionError(error));
      }
    };
  }

  @Test
  public void offersConnectsSendsStatsRotatesAndStops() throws Exception {
    final WebSide web = new WebSide();
    // buildService makes the instance without creating it; registering its binder means the
    // plugin's bindService connects to this very instance, which is created later from the consent
    // intent.
    final ServiceController<ScreenShareWebRTCService> controller = Robolectric.buildService(ScreenShareWebRTCService.class);
    shadowOf(web.activity.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(web.activity, ScreenShareWebRTCService.class), controller.get().onBind(null));

    // The third argument, 5, becomes the intent's frame rate and the sixth, "[]", its ICE server
    // list, given as a JSON string.
    final String id = web.exec("ScreenShareWebRTC", "startScreenShare", "[1280,720,5,\"VP8\",1,\"[]\",\"Box\",\"vivi://box\"]");
    final Intent intent = new Consent().grant(web.activity, Activity.RESULT_OK);
    assertEquals(5, intent.getIntExtra(ScreenShareWebRTCService.EXTRA_TARGET_FRAME_RATE, 0));
    assertEquals("[]", intent.getStringExtra(ScreenShareWebRTCService.EXTRA_ICE_SERVERS));
    controller.withIntent(intent).create();
    assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(intent, 0, 1));
    web.activity.onRequestPermissionsResult(shadowOf(web.activity).getLastRequestedPermission().requestCode,
        new String[0], new int[0]); // an interrupted audio prompt
    web.await(id, m -> m.contains("user did not provide permission to record audio"));
    // The offer arrives on the start callback as a message of type sdp, and keeps video, audio and
    // data channel sections although audio was refused.
    final String offer = json(web.await(id, m -> m.contains("\"type\":\"sdp\""))).getString("sdp");
    assertTrue(offer.contains("m=video") && offer.contains("m=audio") && offer.contains("m=application"));

    // The headless module lets the peer run with no audio hardware.
    final PeerConnectionFactory factory = new PeerConnectionFactory(new HeadlessAudioDeviceModule());
    final RTCPeerConnection peer = factory.createPeerConnection(new RTCConfiguration(), peerObserver);
    final CompletableFuture<Void> offerSet = new CompletableFuture<>();
    // Plain offer and answer on the peer, each step awaited for up to ten seconds.
    peer.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, offer), done(offerSet));
    offerSet.get(10, TimeUnit.SECONDS);
    final CompletableFuture<RTCSessionDescription> answer = new CompletableFuture<>();
    peer.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
      @Override
      public void onSuccess(RTCSessionDescription description) {
        answer.complete(description);
      }

      @Override
      public void onFailure(String error) {
        answer.completeExceptionally(new AssertionError(error));
      }
    });
    final CompletableFuture<Void> answerSet = new CompletableFuture<>();
    peer.setLocalDescription(answer.get(10, TimeUnit.SECONDS), done(answerSet));
    answerSet.get(10, TimeUnit.SECONDS);

    // Unparseable SDP is refused with F09, Cordova's error status without keeping the callback.
    final String broken = web.exec("ScreenShareWebRTC", "setRemoteDescription", "[\"v=0 broken\"]");
    web.await(broken, m -> m.equals("F09 " + broken + " sfailed to set remote description"));
    // The answer goes in a JSON array, so the SDP's line breaks travel escaped.
    final String answered = web.exec("ScreenShareWebRTC", "setRemoteDescription",
        new JSONArray().put(answer.get().sdp).toString());
    web.await(answered, m -> m.startsWith("S01 " + answered));

    // The service's candidates, ending with an empty one once gathering is complete.
    final String gathered = web.await(id, m -> m.contains("\"type\":\"ice\",\"candidate\":\"\""));
    // Every service candidate but the empty end-of-gathering one goes to the peer, with mid "0"
    // and the line index from the message.
    for (String message : web.results(id)) {
      if (message.contains("\"type\":\"ice\"") && !message.equals(gathered)) {
        final JSONObject candidate = json(message);
        peer.addIceCandidate(new RTCIceCandidate("0", candidate.getInt("sdpMLineIndex"), candidate.getString("candidate")));
      }
    }
    // One peer candidate is enough to hand over through the plugin.
    final RTCIceCandidate peerCandidate = peerCandidates.poll(10, TimeUnit.SECONDS);
    final String added = web.exec("ScreenShareWebRTC", "processIceCandidate",
        new JSONArray().put(peerCandidate.sdp).put(peerCandidate.sdpMLineIndex).toString());
    // The plugin answers at once, so no await is needed.
    assertEquals(List.of("S01 " + added + " sOK"), web.results(added));
    // An empty candidate string is refused with the error status.
    final String empty = web.exec("ScreenShareWebRTC", "processIceCandidate", "[\"\",0]");
    assertEquals(List.of("F09 " + empty + " sfailed to add ice candidate"), web.results(empty));

    web.await(id, m -> m.contains("{\"type\":\"started\"}"));
    final JSONObject stats = new JSONObject(peerMessages.poll(30, TimeUnit.SECONDS));
    assertEquals("network-stats", stats.getString("type"));
    assertTrue(stats.getJSONObject("stats").getInt("count_sent") > 0);
    assertTrue(stats.getJSONObject("stats").has("count_lost"));
    assertTrue(stats.getJSONObject("stats").getDouble("rtt_ms") >= 0);

    // Captured at the asked 5 frames a second; Robolectric's screen is 320x470.
    frameWidths.clear();
    // Two seconds at 5 frames a second is about 10 frames; the bound of 20 leaves room for timing.
    Thread.sleep(2000);
    assertTrue(frameWidths.size() <= 20); // 60 at 30 a second
    // The next frame is still portrait.
    assertEquals(320, (int) frameWidths.poll(10, TimeUnit.SECONDS));
    final Configuration landscape = new Configuration();
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.get().onConfigurationChanged(landscape);
    web.await(id, m -> m.contains("stream rotated after orientation change"));
    frameWidths.clear(); // in landscape the frames turn to 470x320
    // Frames already in flight may still be portrait, so each pass drops the backlog and takes a
    // fresh frame, until one is 470 wide or 30 seconds pass.
    for (long end = System.currentTimeMillis() + 30_000; frameWidths.poll(10, TimeUnit.SECONDS) != 470; frameWidths.clear()) {
      assertTrue("frames did not turn", System.currentTimeMillis() < end);
    }

    // Stop answers OK at once, then the binding must be gone and the service stop recorded;
    // Robolectric does not destroy it, so destroy below runs onDestroy.
    final String stop = web.exec("ScreenShareWebRTC", "stopScreenShare", "[]");
    assertEquals(List.of("S01 " + stop + " sOK"), web.results(stop));
    assertTrue("binding kept after stop", shadowOf(web.activity.getApplication()).getBoundServiceConnections().isEmpty());
    assertEquals(ScreenShareWebRTCService.class.getName(),
        shadowOf(web.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    controller.destroy();
    web.await(id, m -> m.contains("stopped sharing screen, service destroyed"));
    // The peer closes before its factory is disposed.
    peer.close();
    factory.dispose();
  }
}
