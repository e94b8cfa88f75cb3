// Stand-in for org.webrtc's ScreenCapturerAndroid, a device's screen: it takes the MediaProjection
// from the consent intent and mirrors the screen to a VirtualDisplay of the capture size, and as
// nothing renders here, it pushes blank I420 frames of that size at the asked rate.
package org.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import dev.onvoid.webrtc.media.video.NativeI420Buffer;
import dev.onvoid.webrtc.media.video.VideoFrame;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScreenCapturerAndroid {
  private final Intent mediaProjectionPermissionResultData;
  private final MediaProjection.Callback mediaProjectionCallback;
  private Context applicationContext;
  private CapturerObserver capturerObserver;
  private MediaProjection mediaProjection;
  private VirtualDisplay virtualDisplay;
  private ScheduledExecutorService frameExecutor;
  private int width;
  private int height;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
    this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
    this.mediaProjectionCallback = mediaProjectionCallback;
  }

  public boolean isScreencast() {
    return true;
  }

  /**
   * The helper is not kept: unlike org.webrtc's capturer, frames are not read from its texture.
   */
  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    this.applicationContext = applicationContext;
    this.capturerObserver = capturerObserver;
  }

  /**
   * The observer is never told that capture started, nor at stop that it ended, as org.webrtc's
   * capturer tells it.
   */
  public synchronized void startCapture(int width, int height, int framerate) {
    this.width = width;
    this.height = height;
    final MediaProjectionManager mediaProjectionManager =
        (MediaProjectionManager) applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData);
    mediaProjection.registerCallback(mediaProjectionCallback, null);
    virtualDisplay = mediaProjection.createVirtualDisplay("WebRTC_ScreenCapture", width, height, densityDpi(),
        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, null);
    frameExecutor = Executors.newSingleThreadScheduledExecutor();
    frameExecutor.scheduleAtFixedRate(this::captureFrame, 0, 1000 / framerate, TimeUnit.MILLISECONDS);
  }

  private synchronized void captureFrame() {
    final NativeI420Buffer buffer = NativeI420Buffer.allocate(width, height);
    // black: lowest luma, neutral chroma
    final byte[] chroma = new byte[buffer.getDataU().remaining()];
    Arrays.fill(chroma, (byte) 128);
    buffer.getDataY().put(new byte[buffer.getDataY().remaining()]);
    buffer.getDataU().put(chroma);
    buffer.getDataV().put(chroma);
    final VideoFrame frame = new VideoFrame(buffer, System.nanoTime());
    capturerObserver.onFrameCaptured(frame);
    frame.release();
  }

  /** Turns the capture to the new orientation: the longer side follows the screen's. */
  public synchronized void rotateScreen(int orientation) {
    if ((orientation == Configuration.ORIENTATION_LANDSCAPE) != (width > height)) {
      final int oldWidth = width;
      width = height;
      height = oldWidth;
      virtualDisplay.resize(width, height, densityDpi());
    }
  }

  private int densityDpi() {
    return applicationContext.getResources().getDisplayMetrics().densityDpi;
  }

  public MediaProjection getMediaProjection() {
    return mediaProjection;
  }

  public synchronized void stopCapture() {
    frameExecutor.shutdownNow();
    virtualDisplay.release();
    mediaProjection.stop();
  }

  public void dispose() {}
}
