// Stand-in for org.webrtc's SdpObserver.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sessionDescription);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
