// Stand-in for org.webrtc's MediaConstraints: the caller sets none.
package org.webrtc;

public class MediaConstraints {}
