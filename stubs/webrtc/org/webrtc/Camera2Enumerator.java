// Stand-in for WebRTC (io.getstream:stream-webrtc-android) for the JVM tests, whose native library
// cannot load on a JVM; binary-compatible with the members the app calls. Not part of the app.
package org.webrtc;

import android.content.Context;

/** Two cameras: "0" at the back and "1" at the front. */
public class Camera2Enumerator {
    private static final String[] CAMERAS = {"0", "1"};

    public Camera2Enumerator(Context context) {
    }

    public String[] getDeviceNames() {
        return CAMERAS.clone();
    }

    public boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(deviceName);
    }

    /** Keeps the camera it captures from; switchCamera moves to the other one. */
    static class Capturer implements CameraVideoCapturer {
        String camera;
        boolean initialized;
        boolean capturing;

        Capturer(String camera) {
            this.camera = camera;
        }

        @Override
        public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            initialized = true;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            if (!initialized) throw new IllegalStateException("startCapture before initialize");
            capturing = true;
        }

        @Override
        public void stopCapture() {
            capturing = false;
        }

        @Override
        public void dispose() {
            capturing = false;
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            // Calls the handler at once on the caller's thread; the library's capturer answers
            // later from its camera thread.
            if (!capturing) {
                if (handler != null) handler.onCameraSwitchError("Camera is not running.");
                return;
            }
            camera = "1".equals(camera) ? "0" : "1";
            if (handler != null) handler.onCameraSwitchDone("1".equals(camera));
        }
    }
}
