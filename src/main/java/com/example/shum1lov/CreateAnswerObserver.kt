/*
 * Handles the outcome of creating an SDP answer: on success it applies the answer as the local
 * description, and only after that apply succeeds does it send the answer text over the activity's
 * wsClient for the activity's callId. Failures at either stage are only logged and nothing is
 * retried.
 */
package com.example.shum1lov

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class CreateAnswerObserver(
    private val pc: PeerConnection,
    private val activity: NativeCallActivity
) : SdpObserver {

    override fun onCreateSuccess(desc: SessionDescription) {
        Log.d("NATIVE_CALL", "createAnswer success type=${desc.type.canonicalForm()} state=${pc.signalingState()}")
        pc.setLocalDescription(object : SdpObserver {
            override fun onSetSuccess() {
                Log.d("NATIVE_CALL", "local answer set success state=${pc.signalingState()}")
                // Sending waits for the local apply, so an answer that failed to set is not sent;
                // if wsClient is null the answer is dropped silently.
                activity.wsClient?.sendSdpAnswer(activity.callId, desc.description)
            }
            override fun onCreateFailure(error: String?) = Unit
            override fun onCreateSuccess(sdp: SessionDescription?) = Unit
            override fun onSetFailure(error: String?) {
                Log.e("NATIVE_CALL", "setLocalDescription answer failed: $error")
            }
        }, desc)
    }

    override fun onCreateFailure(error: String?) {
        Log.e("NATIVE_CALL", "createAnswer failed: $error")
    }

    override fun onSetFailure(error: String?) {
        Log.e("NATIVE_CALL", "createAnswer set failure: $error")
    }

    override fun onSetSuccess() = Unit
}
