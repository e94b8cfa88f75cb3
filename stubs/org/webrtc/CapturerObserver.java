// Stand-in for org.webrtc's CapturerObserver: where a capturer hands its frames to a video source.
package org.webrtc;

import dev.onvoid.webrtc.media.video.VideoFrame;

public interface CapturerObserver {
  void onFrameCaptured(VideoFrame frame);
}
