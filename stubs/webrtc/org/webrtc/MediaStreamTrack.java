// Stand-in for WebRTC (io.getstream:stream-webrtc-android) for the JVM tests, whose native library
// cannot load on a JVM; binary-compatible with the members the app calls. Not part of the app.
package org.webrtc;

public class MediaStreamTrack {
    static final String AUDIO = "audio";
    static final String VIDEO = "video";

    final String id;
    final String kind;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public void dispose() {
    }
}
