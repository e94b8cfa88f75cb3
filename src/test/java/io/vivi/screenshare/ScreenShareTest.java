/*
 * Tests the ScreenShare plugin and ScreenShareService under Robolectric. setUp fakes a 1080x2400
 * screen, echoing H.264 and Opus encoders and an audio service before the app starts. The main
 * test starts sharing through the bridge, answers the consent prompt with Consent, and builds the
 * service from the intent the plugin started. It then reads the service's output: video frames
 * over a loopback TCP socket and audio as UDP datagrams. The second test walks bad arguments,
 * refused prompts, an unreachable receiver and a repeated start.
 */
package io.vivi.screenshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.IAudioService;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Display;
import io.vivi.Consent;
import io.vivi.WebSide;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {
  private final Consent consent = new Consent();
  private WebSide web;

  /** The device: its screen, H.264 and Opus encoders, and an audio service allowing playback capture. */
  @Before
  public void setUp() {
    final ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
    display.setRealWidth(1080);
    display.setRealHeight(2400);
    // The AVC encoder offers one profile, High at level 5.2, and takes its input from a surface.
    final CodecProfileLevel high = new CodecProfileLevel();
    high.profile = CodecProfileLevel.AVCProfileHigh;
    high.level = CodecProfileLevel.AVCLevel52;
    addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
        .setProfileLevels(new CodecProfileLevel[] {high})
        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatSurface}));
    addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48000, 2)));
    // The proxy answers registerAudioPolicy with a non-null string and every other call with null;
    // it is registered under the name AudioManager looks up.
    ShadowServiceManager.addBinderService("audio", IAudioService.class, (IAudioService) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {IAudioService.class},
        (proxy, method, args) -> method.getName().equals("registerAudioPolicy") ? "capture" : null));
    // AudioManager caches its service in this static field; clearing it makes the next lookup
    // return the proxy above, not one cached earlier.
    ReflectionHelpers.setStaticField(AudioManager.class, "sService", null);
    web = new WebSide();
  }

  /**
   * Each encoder goes both into the codec list, where capability queries find it, and into
   * ShadowMediaCodec, whose coder copies every input buffer to the output unchanged, so the bytes
   * queued in come out as the encoded frame.
   */
  private static void addEncoder(String mime, CodecCapabilitiesBuilder capabilities) {
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test." + mime).setIsEncoder(true)
        .setCapabilities(capabilities.setIsEncoder(true).build()).build());
    ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
  }

  /**
   * Arguments in order: server name, IP, URL, target width and height, video and audio bitrates,
   * video and audio ports, as the intent checks confirm.
   */
  private String start(int videoPort, int audioPort) {
    return web.exec("ScreenShare", "startScreenShare",
        "[\"Box\",\"127.0.0.1\",\"vivi://box\",1280,720,2000000,96000," + videoPort + "," + audioPort + "]");
  }

  private static int[] header(byte[] bytes, int ints) {
    final ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    final int[] values = new int[ints];
    for (int i = 0; i < ints; i++) {
      values[i] = buffer.getInt();
    }
    return values;
  }

  /** Waits for a datagram, running the codec callbacks that the sender's releases post meanwhile. */
  private static DatagramPacket receive(DatagramSocket socket) throws Exception {
    // Each try waits 100 ms, so 100 tries give about ten seconds before the last timeout is
    // rethrown.
    final DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
    socket.setSoTimeout(100);
    for (int tries = 1; ; tries++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        socket.receive(packet);
        return packet;
      } catch (SocketTimeoutException e) {
        if (tries == 100) {
          throw e;
        }
      }
    }
  }

  @Test
  public void streamsScreenAndAudioRotatesAndStops() throws Exception {
    shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    try (ServerSocket video = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        DatagramSocket audio = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      final String id = start(video.getLocalPort(), audio.getLocalPort());
      web.await(id, m -> m.contains("startScreenShare called for name: Box ip: 127.0.0.1"));
      web.await(id, m -> m.contains("already have permission to record audio"));

      // Robolectric only records the started service, so the test builds and drives it from this
      // intent below.
      final Intent intent = consent.grant(web.activity, Activity.RESULT_OK);
      assertEquals("Box", intent.getStringExtra(ScreenShareService.EXTRA_SERVER_NAME));
      assertEquals("127.0.0.1", intent.getStringExtra(ScreenShareService.EXTRA_SERVER_IP));
      assertEquals("vivi://box", intent.getStringExtra(ScreenShareService.EXTRA_SERVER_URL));
      assertEquals(1280, intent.getIntExtra(ScreenShareService.EXTRA_TARGET_WIDTH, 0));
      assertEquals(720, intent.getIntExtra(ScreenShareService.EXTRA_TARGET_HEIGHT, 0));
      assertEquals(2000000, intent.getIntExtra(ScreenShareService.EXTRA_TARGET_QUALITY_BITRATE, 0));
      assertEquals(96000, intent.getIntExtra(ScreenShareService.EXTRA_TARGET_QUALITY_AUDIO_BITRATE, 0));
      assertEquals(video.getLocalPort(), intent.getIntExtra(ScreenShareService.EXTRA_TARGET_VIDEO_PORT, 0));
      assertEquals(audio.getLocalPort(), intent.getIntExtra(ScreenShareService.EXTRA_TARGET_AUDIO_PORT, 0));
      assertTrue(intent.getBooleanExtra(ScreenShareService.EXTRA_HAS_RECORD_AUDIO_PERMISSION, false));

      final ServiceController<ScreenShareService> controller =
          Robolectric.buildService(ScreenShareService.class, intent).create();
      final ScreenShareService service = controller.get();
      // Not sticky: a restart would come without the consent.
      assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
      final Notification notification = shadowOf(service).getLastForegroundNotification();
      assertEquals("Sharing screen", notification.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("Vivi is sharing your screen with Box", notification.extras.getString(Notification.EXTRA_TEXT));
      assertEquals("ic_notification_icon", service.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
      final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
      assertEquals("vivi://box", open.getDataString());
      assertEquals("io.vivi.app", open.getPackage());
      // 1080x2400 is scaled to fit 1280x720 with its aspect kept: the height binds, and 1080 × 720
      // / 2400 = 324.
      web.await(id, m -> m.contains("scaled resolution is 324x720"));

      // The screen renders a frame into the encoder at 2.25 s.
      final MediaCodec h264 = ReflectionHelpers.getField(service, "h264Codec");
      // Three bytes queued at 2,250,000 microseconds stand in for a rendered frame; idling the
      // main looper runs the codec callback that passes them on.
      h264.getInputBuffer(0).put(new byte[] {1, 2, 3});
      h264.queueInputBuffer(0, 0, 3, 2_250_000, 0);
      shadowOf(Looper.getMainLooper()).idle();
      try (Socket receiver = video.accept()) {
        final DataInputStream in = new DataInputStream(receiver.getInputStream());
        final byte[] frame = new byte[15];
        in.readFully(frame);
        // Fifteen bytes: three little-endian ints, then the 3 payload bytes. The first int matches
        // the payload length; 2.25 s splits into a fraction 0.25, as 32-bit fixed point 0.25 ×
        // 2^32 = 1 << 30, and 2 whole seconds, the same form the audio header computes below.
        assertArrayEquals(new int[] {3, 1 << 30, 2}, header(frame, 3));
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3}), ByteBuffer.wrap(frame, 12, 3));
      }
      // Each captured audio buffer is one datagram, stamped with the record's timestamp.
      final AudioTimestamp timestamp = new AudioTimestamp();
      ((AudioRecord) ReflectionHelpers.getField(service, "audioRecord")).getTimestamp(timestamp, AudioRecord.SUCCESS);
      // Cut to whole microseconds: 1,234,567,891 ns becomes 1,234,567,000 ns.
      final long pts = timestamp.nanoTime / 1000L * 1000L;
      for (int i = 0; i < 2; i++) {
        final DatagramPacket packet = receive(audio);
        assertEquals(8 + 480, packet.getLength());
        // The first int is the part below one second as a 32-bit fraction, the second the whole
        // seconds; at 3.5 s that gives 2^31, which the int cast wraps to Integer.MIN_VALUE on both
        // sides alike, and 3.
        assertArrayEquals(new int[] {(int) (((pts % 1_000_000_000L) << 32) / 1_000_000_000L), (int) (pts / 1_000_000_000L)},
            header(packet.getData(), 2));
      }

      // The real size swaps before the configuration change reaches the service, which picks it
      // up, as the new scaled size shows.
      shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(2400);
      shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(1080);
      final Configuration landscape = new Configuration();
      landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
      service.onConfigurationChanged(landscape);
      // 2400x1080 fits 1280x720 by width: 1080 × 1280 / 2400 = 576.
      web.await(id, m -> m.contains("scaled resolution is 1280x576"));
      web.await(id, m -> m.contains("virtual display surface swap and resize succeeded"));
      final MediaCodec swapped = ReflectionHelpers.getField(service, "h264Codec");
      assertNotEquals(h264, swapped);

      // Stopping through the plugin only asks the system to stop the service; Robolectric records
      // that, so destroy below runs onDestroy.
      final String stop = web.exec("ScreenShare", "stopScreenShare", "[]");
      web.await(stop, m -> m.contains("stopScreenShare called"));
      assertEquals(ScreenShareService.class.getName(),
          shadowOf(web.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
      controller.destroy();
      web.await(stop, m -> m.contains("stopped sharing screen, service destroyed"));
      // onDestroy stopped the projection Consent handed over and cleared each capture field.
      assertTrue(consent.stopped);
      assertNull(ReflectionHelpers.getField(service, "h264Codec"));
      assertNull(ReflectionHelpers.getField(service, "opusCodec"));
      assertNull(ReflectionHelpers.getField(service, "virtualDisplay"));
      assertNull(ReflectionHelpers.getField(service, "audioRecord"));
    }
  }

  @Test
  public void missingArgumentRefusalNoReceiverAndDuplicateStart() throws Exception {
    // One argument where nine are read fails with Cordova's JSON error status, F08.
    final String missing = web.exec("ScreenShare", "startScreenShare", "[\"Box\"]");
    assertEquals(List.of("F08 " + missing + " sJSON error"), web.results(missing));

    // Closing the socket frees a port with nothing listening, so connecting to it fails.
    final int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    final String id = start(closedPort, closedPort);
    web.await(id, m -> m.contains("requesting permission to record audio"));
    // An interrupted prompt answers with no results.
    web.activity.onRequestPermissionsResult(shadowOf(web.activity).getLastRequestedPermission().requestCode,
        new String[0], new int[0]);
    web.await(id, m -> m.contains("user did not provide permission to record audio"));
    // startCommand(0, 1) delivers the consent intent with start id 1, and the service dials the
    // closed port.
    final ServiceController<ScreenShareService> controller = Robolectric.buildService(
        ScreenShareService.class, consent.grant(web.activity, Activity.RESULT_OK)).create().startCommand(0, 1);
    // F19 is a failure with Cordova's error status that keeps the callback, so the same id carries
    // later messages too.
    web.await(id, m -> m.startsWith("F19") && m.contains("error connecting to 127.0.0.1:" + closedPort + ", shutting down"));
    // The sender thread logs first and stops the service after; wait for the stop the way await does.
    for (long end = System.currentTimeMillis() + 30_000; !shadowOf(controller.get()).isStoppedBySelf(); Thread.sleep(50)) {
      assertTrue("service did not stop itself", System.currentTimeMillis() < end);
    }
    // A second start command reaches the same service instance after it stopped itself and is
    // reported as a duplicate.
    controller.startCommand(0, 2);
    web.await(id, m -> m.startsWith("F19") && m.contains("duplicate start command for ScreenShareService"));

    // Granted now, so no second audio prompt comes while the first is unanswered.
    shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    final String refused = start(1, 2);
    // A cancelled consent starts no service, so grant finds none and returns null.
    assertNull(consent.grant(web.activity, Activity.RESULT_CANCELED));
    web.await(refused, m -> m.contains("user did not provide permission to share screen"));
  }
}
