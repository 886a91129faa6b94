// Stand-in for WebRTC (io.getstream:stream-webrtc-android) for the JVM tests, whose native library
// cannot load on a JVM; binary-compatible with the members the app calls. Not part of the app.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        public String canonicalForm() {
            return name().toLowerCase(Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
