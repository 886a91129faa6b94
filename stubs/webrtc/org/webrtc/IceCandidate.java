// Stand-in for WebRTC (io.getstream:stream-webrtc-android) for the JVM tests, whose native library
// cannot load on a JVM; binary-compatible with the members the app calls. Not part of the app.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
