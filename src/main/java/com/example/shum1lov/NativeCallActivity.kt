/*
 * Runs one audio call, with optional camera video, over a WebRTC PeerConnection, sending SDP and
 * ICE through CallWebSocketClient and ending the call through ShumLineApi. onCreate reads the
 * extras and requests missing permissions. startCall then builds the EGL context, factory,
 * renderers, peer connection and audio track before it connects the socket, so signalling arrives
 * after peerConnection is set. toggleVideo adds or removes the camera track and then calls
 * renegotiateAfterMediaChange, which either offers at once or leaves pendingRenegotiation for
 * onSignalingChange to pick up at STABLE. isEnding is shared by hangUp and a remote end, so the
 * screen finishes once, and onDestroy releases everything in dependency order.
 */
package com.example.shum1lov

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.shum1lov.call.CallWebSocketClient
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.EndCallRequest
import com.example.shum1lov.data.ShumLineApi
import com.example.shum1lov.databinding.ActivityNativeCallBinding
import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * In-call screen. One PeerConnection whose offers, answers and ICE candidates travel over
 * CallWebSocketClient: the caller makes the first offer once the socket is up, the callee answers
 * it, and either side makes a new offer when it turns its video on or off.
 */
class NativeCallActivity : AppCompatActivity() {

    /**
     * These four are internal rather than private, so other classes in the module can reach them.
     */
    internal var wsClient: CallWebSocketClient? = null
    internal var callId: Int = -1
    /**
     * Set by createOffer. While it is true, renegotiateAfterMediaChange only records
     * pendingRenegotiation.
     */
    internal var isMakingOffer = false
    /**
     * Cleared by createOffer. It is set when a media change cannot be offered yet and is checked
     * on each STABLE signalling change.
     */
    internal var pendingRenegotiation = false

    private lateinit var binding: ActivityNativeCallBinding
    private lateinit var authManager: AuthManager
    private lateinit var api: ShumLineApi
    private lateinit var audioManager: AudioManager

    private var wsToken = ""
    private var isCaller = false
    private var startWithVideo = false
    /** Set once the first offer is sent or received; a media change before that waits for the first round. */
    private var negotiationStarted = false
    /**
     * Keeps sendMediaConnected to one message even when ICE passes through CONNECTED or COMPLETED
     * several times.
     */
    private var mediaConnected = false
    /**
     * A remote end after a local hang-up does not finish again, and a hang-up after a remote end
     * sends nothing.
     */
    private var isEnding = false

    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    /**
     * The video fields are all set together by startLocalVideo and all nulled together by
     * stopLocalVideo. A non-null videoTrack is the "video on" test in toggleVideo.
     */
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var videoSender: RtpSender? = null

    private val callPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Only the microphone decides here. A refused camera still starts an audio-only call,
            // because startCall checks CAMERA again.
            if (hasPermission(Manifest.permission.RECORD_AUDIO)) {
                startCall()
            } else {
                Toast.makeText(this, R.string.call_permissions_required, Toast.LENGTH_LONG).show()
                // wsClient is still null at this point, so hangUp sends only the REST endCall
                // before finishing.
                hangUp()
            }
        }

    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // toggleVideo runs again and now takes the startLocalVideo branch, because
                // videoTrack is still null.
                toggleVideo()
            } else {
                Toast.makeText(this, R.string.call_permissions_required, Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNativeCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        authManager = AuthManager(this)
        api = ShumLineApi.create(authManager)
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        // Stays -1 when missing. The socket handlers compare each event's callId with this value
        // and drop events for other calls.
        callId = intent.getIntExtra("CALL_ID", -1)
        wsToken = intent.getStringExtra("WS_TOKEN") ?: ""
        isCaller = intent.getBooleanExtra("IS_CALLER", false)
        startWithVideo = intent.getBooleanExtra("CALL_START_VIDEO", false)

        binding.tvNativePeerName.text = intent.getStringExtra("PEER_NAME") ?: ""
        binding.tvNativeState.text = getString(R.string.call_connecting)
        // Each renderer is shown only while it has a track to draw.
        binding.localVideoView.visibility = View.GONE
        binding.remoteVideoView.visibility = View.GONE

        binding.btnNativeHangup.setOnClickListener { hangUp() }
        binding.btnSpeaker.setOnClickListener { toggleSpeaker() }
        binding.btnVideo.setOnClickListener { toggleVideo() }
        binding.btnSwitchCamera.setOnClickListener { videoCapturer?.switchCamera(null) }
        // Back ends the call instead of only closing the screen.
        onBackPressedDispatcher.addCallback(this) { hangUp() }

        val needed = listOf(Manifest.permission.RECORD_AUDIO) +
            if (startWithVideo) listOf(Manifest.permission.CAMERA) else emptyList()
        // For example, startWithVideo true with the microphone already granted gives missing =
        // [CAMERA], so only the camera is requested.
        val missing = needed.filterNot { hasPermission(it) }
        if (missing.isEmpty()) startCall() else callPermissionLauncher.launch(missing.toTypedArray())
    }

    override fun onDestroy() {
        // The socket is closed first, so no more signalling reaches the peer connection during
        // teardown. stopLocalVideo runs while peerConnection is still set, so its removeTrack can
        // still apply.
        wsClient?.disconnect()
        wsClient = null
        stopLocalVideo()
        // The field is nulled before dispose, so any handler that reads it afterwards returns
        // early.
        val pc = peerConnection
        peerConnection = null
        pc?.dispose()
        audioTrack?.dispose()
        audioSource?.dispose()
        // The factory is disposed after the tracks and sources it created. The renderers and EGL
        // come last because they share eglBase's context.
        factory?.dispose()
        binding.localVideoView.release()
        binding.remoteVideoView.release()
        eglBase?.release()
        // Undoes the audio routing changed by startCall and toggleSpeaker.
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_NORMAL
        super.onDestroy()
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun startCall() {
        // One EglBase context is shared by the encoder, the decoder, both renderers and the
        // capture helper.
        val egl = EglBase.create().also { eglBase = it }
        // The WebRTC library must be initialized before a factory can be built.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions()
        )
        val pcFactory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        factory = pcFactory
        binding.localVideoView.init(egl.eglBaseContext, null)
        // Only the local preview is mirrored. The remote video is drawn as received.
        binding.localVideoView.setMirror(true)
        binding.remoteVideoView.init(egl.eglBaseContext, null)

        // Each configured TURN entry becomes an IceServer, and a missing username or credential
        // becomes an empty string.
        val iceServers = ServerConfig.turnServers(this).map { server ->
            PeerConnection.IceServer.builder(server.urls)
                .setUsername(server.username.orEmpty())
                .setPassword(server.credential.orEmpty())
                .createIceServer()
        }
        val pc = pcFactory.createPeerConnection(PeerConnection.RTCConfiguration(iceServers), peerObserver)
            ?: return hangUp().also { Log.e("NATIVE_CALL", "createPeerConnection failed") }
        peerConnection = pc
        audioSource = pcFactory.createAudioSource(MediaConstraints())
        // The audio track and any later video track share STREAM_ID, so both go out under the same
        // stream id.
        audioTrack = pcFactory.createAudioTrack("audio0", audioSource).also { pc.addTrack(it, listOf(STREAM_ID)) }
        // The camera is checked again because the permission request may have granted only audio.
        // No renegotiation is needed, because the track is already in place for the first offer.
        if (startWithVideo && hasPermission(Manifest.permission.CAMERA)) startLocalVideo()

        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // The socket is connected last, so the caller's first offer in onConnected already
        // includes the audio track and any video track.
        connectWebSocket()
    }

    private fun connectWebSocket() {
        wsClient = CallWebSocketClient(this, wsToken, object : CallWebSocketClient.Listener {
            override fun onConnected() {
                runOnUiThread {
                    wsClient?.joinCall(callId)
                    val pc = peerConnection
                    // Only the caller makes the first offer. negotiationStarted stops a repeated
                    // onConnected from sending another initial offer.
                    if (isCaller && !negotiationStarted && pc != null) {
                        negotiationStarted = true
                        createOffer(pc)
                    }
                }
            }

            override fun onDisconnected() {
                Log.d("NATIVE_CALL", "ws disconnected")
            }

            override fun onError(message: String) {
                Log.e("NATIVE_CALL", "ws error: $message")
            }

            override fun onCallStatus(callId: Int, status: String) {
                Log.d("NATIVE_CALL", "call status callId=$callId status=$status")
            }

            override fun onCallEnded(callId: Int, reason: String?) {
                // The id is checked before posting. isEnding is then read on the UI thread, the
                // same thread hangUp runs on.
                if (callId != this@NativeCallActivity.callId) return
                runOnUiThread {
                    if (!isEnding) {
                        isEnding = true
                        finish()
                    }
                }
            }

            override fun onSdpOffer(callId: Int, sdp: String) {
                val pc = peerConnection ?: return
                if (callId != this@NativeCallActivity.callId) return
                // Marks negotiation as started for the callee too, so its own media changes can be
                // offered once this round settles.
                negotiationStarted = true
                pc.setRemoteDescription(object : LoggingSdpObserver("remote offer") {
                    override fun onSetSuccess() {
                        // The answer is created only after the remote offer is applied. pc and
                        // this activity go to CreateAnswerObserver.
                        pc.createAnswer(CreateAnswerObserver(pc, this@NativeCallActivity), MediaConstraints())
                    }
                }, SessionDescription(SessionDescription.Type.OFFER, sdp))
            }

            override fun onSdpAnswer(callId: Int, sdp: String) {
                val pc = peerConnection ?: return
                if (callId != this@NativeCallActivity.callId) return
                // Applying the answer to our offer returns signalling to STABLE, which fires
                // onSignalingChange and any pending renegotiation.
                pc.setRemoteDescription(
                    LoggingSdpObserver("remote answer"),
                    SessionDescription(SessionDescription.Type.ANSWER, sdp)
                )
            }

            override fun onIceCandidate(callId: Int, candidate: String, sdpMid: String?, sdpMLineIndex: Int?) {
                val pc = peerConnection ?: return
                if (callId != this@NativeCallActivity.callId) return
                // A missing mid becomes "" and a missing line index becomes 0.
                pc.addIceCandidate(IceCandidate(sdpMid.orEmpty(), sdpMLineIndex ?: 0, candidate))
            }

            override fun onRawEvent(type: String, payload: JsonObject) {
                Log.d("NATIVE_CALL", "event=$type")
            }
        }).also { it.connect() }
    }

    private fun createOffer(pc: PeerConnection) {
        // The flag is cleared before offering, because this offer carries whatever change was
        // pending.
        pendingRenegotiation = false
        isMakingOffer = true
        pc.createOffer(CreateOfferObserver(pc, this), MediaConstraints())
    }

    /**
     * Offers the changed media. While an offer round is under way, or before the first one, the
     * change is left in pendingRenegotiation and offered once the signalling state is stable again.
     */
    internal fun renegotiateAfterMediaChange() {
        val pc = peerConnection ?: return
        // For example, a caller turning video on before the socket connects only sets
        // pendingRenegotiation. The first offer in onConnected then clears it, because that offer
        // already carries the video track.
        if (isMakingOffer || !negotiationStarted || pc.signalingState() != PeerConnection.SignalingState.STABLE) {
            pendingRenegotiation = true
            return
        }
        createOffer(pc)
    }

    private val peerObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState) {
            Log.d("NATIVE_CALL", "signaling state=$state")
            if (state == PeerConnection.SignalingState.STABLE) {
                // Posted to the UI thread, where toggleVideo also reads and writes these flags.
                runOnUiThread { if (pendingRenegotiation) renegotiateAfterMediaChange() }
            }
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            Log.d("NATIVE_CALL", "ice state=$state")
            runOnUiThread {
                when (state) {
                    // CONNECTED and COMPLETED both count as connected, and COMPLETED can follow
                    // CONNECTED. mediaConnected keeps the report to a single message.
                    PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                        binding.tvNativeState.text = getString(R.string.call_connected)
                        if (!mediaConnected) {
                            mediaConnected = true
                            wsClient?.sendMediaConnected(callId)
                        }
                    }
                    // These states only change the label. Nothing here ends the call, so it stays
                    // open until a hang-up or a server end.
                    PeerConnection.IceConnectionState.DISCONNECTED, PeerConnection.IceConnectionState.FAILED ->
                        binding.tvNativeState.text = getString(R.string.call_reconnecting)
                    else -> Unit
                }
            }
        }

        override fun onIceCandidate(candidate: IceCandidate) {
            // Each local candidate is sent as it is gathered. Once onDestroy has nulled wsClient,
            // candidates are dropped.
            wsClient?.sendIceCandidate(callId, candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex)
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            val track = transceiver.receiver.track()
            // Only video tracks are attached to a renderer here. Audio tracks are left alone.
            if (track is VideoTrack) {
                runOnUiThread {
                    track.addSink(binding.remoteVideoView)
                    binding.remoteVideoView.visibility = View.VISIBLE
                }
            }
        }

        // Hides the remote view when the peer's video track is removed during a renegotiation.
        override fun onRemoveTrack(receiver: RtpReceiver) {
            val track = receiver.track()
            if (track is VideoTrack) {
                runOnUiThread {
                    track.removeSink(binding.remoteVideoView)
                    binding.remoteVideoView.visibility = View.GONE
                }
            }
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(channel: DataChannel) = Unit
        // Offers start only from onConnected and renegotiateAfterMediaChange, so this callback is
        // not used.
        override fun onRenegotiationNeeded() = Unit
    }

    private fun hangUp() {
        if (isEnding) return
        isEnding = true
        // The socket hang-up goes out right away, and the REST endCall follows. The screen
        // finishes whether or not endCall succeeds.
        wsClient?.sendHangup(callId, "hangup")
        lifecycleScope.launch {
            try {
                api.endCall(callId, EndCallRequest("hangup"))
            } catch (e: Exception) {
                Log.e("NATIVE_CALL", "endCall failed: ${e.message}")
            } finally {
                finish()
            }
        }
    }

    private fun toggleSpeaker() {
        // Toggles from AudioManager's current state, so the button follows the real routing. Its
        // description names the next tap's action: with the speaker on, it reads "speaker off".
        audioManager.isSpeakerphoneOn = !audioManager.isSpeakerphoneOn
        binding.btnSpeaker.isActivated = audioManager.isSpeakerphoneOn
        binding.btnSpeaker.contentDescription = getString(
            if (audioManager.isSpeakerphoneOn) R.string.call_speaker_off else R.string.call_speaker_on
        )
    }

    private fun toggleVideo() {
        // Before startCall has built the peer connection, the button does nothing.
        if (peerConnection == null) return
        when {
            videoTrack != null -> stopLocalVideo()
            hasPermission(Manifest.permission.CAMERA) -> startLocalVideo()
            else -> {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                // The return skips renegotiation. The permission callback calls toggleVideo again,
                // and that call renegotiates.
                return
            }
        }
        renegotiateAfterMediaChange()
    }

    private fun startLocalVideo() {
        val pc = peerConnection ?: return
        val pcFactory = factory ?: return
        val enumerator = Camera2Enumerator(this)
        val names = enumerator.deviceNames
        // The front camera is preferred, otherwise the first listed. With no cameras the method
        // returns without changing anything.
        val camera = names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.firstOrNull() ?: return
        val capturer = enumerator.createCapturer(camera, null)
        // The capture helper runs on its own named thread and uses the shared EGL context.
        val helper = SurfaceTextureHelper.create("CallCaptureThread", eglBase?.eglBaseContext)
        val source = pcFactory.createVideoSource(capturer.isScreencast)
        capturer.initialize(helper, applicationContext, source.capturerObserver)
        // Requests 1280x720 at 30 fps from the camera.
        capturer.startCapture(1280, 720, 30)
        val track = pcFactory.createVideoTrack("video0", source)
        track.addSink(binding.localVideoView)
        // The returned sender is kept so stopLocalVideo can remove exactly this track.
        videoSender = pc.addTrack(track, listOf(STREAM_ID))
        videoCapturer = capturer
        surfaceTextureHelper = helper
        videoSource = source
        videoTrack = track
        binding.localVideoView.visibility = View.VISIBLE
        binding.btnVideo.isActivated = true
    }

    private fun stopLocalVideo() {
        val track = videoTrack ?: return
        // The track is removed from the connection first. Then the capturer, track, source and
        // helper are disposed.
        videoSender?.let { peerConnection?.removeTrack(it) }
        track.removeSink(binding.localVideoView)
        try {
            // stopCapture can throw InterruptedException. It is caught so the disposal below still
            // runs.
            videoCapturer?.stopCapture()
        } catch (e: InterruptedException) {
            Log.e("NATIVE_CALL", "stopCapture interrupted: ${e.message}")
        }
        videoCapturer?.dispose()
        track.dispose()
        videoSource?.dispose()
        surfaceTextureHelper?.dispose()
        videoSender = null
        videoTrack = null
        videoSource = null
        videoCapturer = null
        surfaceTextureHelper = null
        binding.localVideoView.visibility = View.GONE
        binding.btnVideo.isActivated = false
    }

    /** Logs the outcome of a set; the create callbacks never fire for a set. */
    private open class LoggingSdpObserver(private val what: String) : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription?) = Unit
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetSuccess() {
            Log.d("NATIVE_CALL", "$what set")
        }
        override fun onSetFailure(error: String?) {
            Log.e("NATIVE_CALL", "$what failed: $error")
        }
    }

    companion object {
        /**
         * Shared by the audio and video tracks so that they go out under one stream id.
         */
        private const val STREAM_ID = "shumline"
    }
}
