// Stand-in for org.webrtc's VideoSource, over webrtc-java's CustomVideoSource, into which the
// capturer pushes its frames.
package org.webrtc;

import dev.onvoid.webrtc.media.video.CustomVideoSource;
import dev.onvoid.webrtc.media.video.VideoFrame;

public class VideoSource extends MediaSource {
  private boolean disposed;

  VideoSource(CustomVideoSource source) {
    super(source);
  }

  public CapturerObserver getCapturerObserver() {
    return this::pushFrame;
  }

  /** Frames that arrive after dispose are dropped. */
  private synchronized void pushFrame(VideoFrame frame) {
    if (!disposed) {
      ((CustomVideoSource) source).pushFrame(frame);
    }
  }

  @Override
  public synchronized void dispose() {
    if (!disposed) {
      disposed = true;
      ((CustomVideoSource) source).dispose();
    }
  }
}
