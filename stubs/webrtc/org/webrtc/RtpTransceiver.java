// Stand-in for WebRTC (io.getstream:stream-webrtc-android) for the JVM tests, whose native library
// cannot load on a JVM; binary-compatible with the members the app calls. Not part of the app.
package org.webrtc;

/** One m-line: what this side sends (sender) and what the other side sends to it (receiver). */
public class RtpTransceiver {
    final String kind;
    String mid;
    final RtpSender sender = new RtpSender();
    final RtpReceiver receiver = new RtpReceiver();
    /** Whether the remote description says the other side sends on this m-line. */
    boolean receiving;

    RtpTransceiver(String kind, String mid) {
        this.kind = kind;
        this.mid = mid;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }
}
