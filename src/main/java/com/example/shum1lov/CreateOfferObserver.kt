/*
 * Handles the outcome of creating an SDP offer: on success it applies the offer as the local
 * description, then sends it over the activity's wsClient and starts another renegotiation if one
 * was flagged in the meantime. Each failure callback here, and the inner set success, resets the
 * activity's isMakingOffer flag to false.
 */
package com.example.shum1lov

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class CreateOfferObserver(
    private val pc: PeerConnection,
    private val activity: NativeCallActivity
) : SdpObserver {

    override fun onCreateSuccess(desc: SessionDescription) {
        Log.d("NATIVE_CALL", "createOffer success type=${desc.type.canonicalForm()} state=${pc.signalingState()}")
        pc.setLocalDescription(object : SdpObserver {
            override fun onSetSuccess() {
                // Reset before the send and before the pendingRenegotiation check, so the flag
                // already reads false when renegotiateAfterMediaChange runs.
                activity.isMakingOffer = false
                Log.d("NATIVE_CALL", "local offer set success state=${pc.signalingState()}")
                activity.wsClient?.sendSdpOffer(activity.callId, desc.description)
                if (activity.pendingRenegotiation) {
                    activity.renegotiateAfterMediaChange()
                }
            }
            override fun onCreateFailure(error: String?) = Unit
            override fun onCreateSuccess(sdp: SessionDescription?) = Unit
            override fun onSetFailure(error: String?) {
                activity.isMakingOffer = false
                Log.e("NATIVE_CALL", "setLocalDescription offer failed: $error")
            }
        }, desc)
    }

    override fun onCreateFailure(error: String?) {
        activity.isMakingOffer = false
        Log.e("NATIVE_CALL", "createOffer failed: $error")
    }

    override fun onSetFailure(error: String?) {
        activity.isMakingOffer = false
        Log.e("NATIVE_CALL", "createOffer set failure: $error")
    }

    override fun onSetSuccess() = Unit
}
