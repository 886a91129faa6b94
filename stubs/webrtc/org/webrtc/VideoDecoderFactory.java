// Stand-in for WebRTC (io.getstream:stream-webrtc-android) for the JVM tests, whose native library
// cannot load on a JVM; binary-compatible with the members the app calls. Not part of the app.
package org.webrtc;

/** Codecs are not used here, so no method of the real interface is needed. */
public interface VideoDecoderFactory {
}
