/*
 * Runs the caller's ringing screen for an outgoing call and, from the server's call status, either
 * hands off to the in-call screen or ends with a tone. Status comes by two routes: a WebSocket
 * listener, and a main-thread poll that calls the REST status endpoint only while the socket is
 * not connected. Both routes feed handleCallStatus. The isFinalizing flag is the shared guard:
 * once a cancel, a terminal status or a hand-off sets it, polls, ringback pulses and later
 * statuses do nothing. onResume starts polling, ringback and the socket, and onPause stops all
 * three.
 */
package com.example.shum1lov

import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.shum1lov.call.CallWebSocketClient
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.EndCallRequest
import com.example.shum1lov.data.ShumLineApi
import com.google.gson.JsonObject
import java.util.Locale
import kotlinx.coroutines.launch

class OutgoingCallActivity : AppCompatActivity() {

    /**
     * One main-looper handler schedules polls, ringback pulses, the delayed finish and the
     * busy-tone release, so all of them run on the UI thread and share fields without locking.
     */
    private val pollHandler = Handler(Looper.getMainLooper())
    private val pollIntervalMs = 3500L
    /**
     * Each ringback pulse plays for 1800 ms, so at this interval there is 1400 ms of silence
     * between rings.
     */
    private val ringbackIntervalMs = 3200L

    private lateinit var tvCalleeName: TextView
    private lateinit var tvCallState: TextView
    private lateinit var btnCancelCall: Button

    /**
     * -1 marks a missing or unparsable call id, and onCreate finishes the screen in that case.
     */
    private var callId: Int = -1
    /**
     * Left empty when the extra is absent, in which case connectWebSocket falls back to the stored
     * auth token.
     */
    private var wsToken = ""
    private var calleeName = ""
    private var startWithVideo: Boolean = false
    /**
     * Set once and never cleared, so every teardown path runs at most once.
     */
    private var isFinalizing = false
    private var isWsConnected = false
    private var wsClient: CallWebSocketClient? = null
    private var ringbackTone: ToneGenerator? = null

    private lateinit var api: ShumLineApi
    private lateinit var authManager: AuthManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outgoing_call)

        authManager = AuthManager(this)
        api = ShumLineApi.create(authManager)

        // The id may arrive as an Int or as a String extra; for the String "42", getIntExtra
        // returns -1 and the fallback parses 42, while "abc" stays -1.
        callId = intent.getIntExtra("CALL_ID", -1)
        if (callId == -1) {
            callId = intent.getStringExtra("CALL_ID")?.toIntOrNull() ?: -1
        }
        wsToken = intent.getStringExtra("WS_TOKEN") ?: ""
        calleeName = intent.getStringExtra("CALLEE_NAME") ?: ""
        // A blank name is replaced here, so neither the label nor the PEER_NAME hand-off extra is
        // ever empty.
        if (calleeName.isBlank()) calleeName = getString(R.string.outgoing_default_user)
        startWithVideo = intent.getBooleanExtra("CALL_START_VIDEO", false)

        tvCalleeName = findViewById(R.id.tvCalleeName)
        tvCallState = findViewById(R.id.tvCallState)
        btnCancelCall = findViewById(R.id.btnCancelCall)

        tvCalleeName.text = calleeName
        tvCallState.text = getString(R.string.outgoing_calling)

        btnCancelCall.setOnClickListener { cancelCallByUser() }
        // Back press is routed to the same cancel path, so leaving the screen also ends the call
        // on the server.
        onBackPressedDispatcher.addCallback(this) {
            cancelCallByUser()
        }

        if (callId == -1) {
            Toast.makeText(this, R.string.outgoing_invalid_session, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // The first poll runs on the next loop turn, normally before the socket reports connected,
        // so one REST status check is made at once.
        pollHandler.post(pollRunnable)
        startRingbackTone()
        connectWebSocket()
    }

    override fun onPause() {
        super.onPause()
        pollHandler.removeCallbacks(pollRunnable)
        stopRingbackTone()
        // This nulls wsClient, so the next onResume builds a fresh socket client.
        disconnectWebSocket()
    }

    override fun onDestroy() {
        stopRingbackTone()
        super.onDestroy()
    }

    /**
     * While the socket is connected, this keeps ticking without a REST call, so polling resumes by
     * itself if the socket drops; once finalizing, it stops rescheduling and the loop ends.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            if (isFinalizing) return
            if (!isWsConnected) {
                checkCallStatus()
            }
            pollHandler.postDelayed(this, pollIntervalMs)
        }
    }

    private val ringbackRunnable = object : Runnable {
        override fun run() {
            if (isFinalizing) return
            playRingbackPulse()
            pollHandler.postDelayed(this, ringbackIntervalMs)
        }
    }

    private fun checkCallStatus() {
        lifecycleScope.launch {
            try {
                // Lowercasing with Locale.US lets "ACCEPTED" match the lowercase cases in
                // handleCallStatus; a failure is only logged, and the next tick retries.
                val status = api.getCallStatus(callId).status.lowercase(Locale.US)
                Log.d("CALL", "outgoing status callId=$callId status=$status")
                handleCallStatus(status)
            } catch (e: Exception) {
                Log.e("CALL", "checkCallStatus failed: ${e.message}")
            }
        }
    }

    /**
     * isFinalizing is set first, so repeated taps or back presses do nothing. finish sits in
     * finally, so the screen closes even when endCall fails.
     */
    private fun cancelCallByUser() {
        if (isFinalizing) return
        isFinalizing = true
        pollHandler.removeCallbacks(pollRunnable)
        stopRingbackTone()
        wsClient?.sendHangup(callId, "hangup")
        lifecycleScope.launch {
            try {
                api.endCall(callId, EndCallRequest("hangup"))
            } catch (e: Exception) {
                Log.e("CALL", "cancel outgoing call failed: ${e.message}")
            } finally {
                finish()
            }
        }
    }

    /**
     * Callers set isFinalizing before this runs, which keeps queued status updates from triggering
     * a second hand-off or a tone.
     */
    private fun openCallScreen() {
        pollHandler.removeCallbacks(pollRunnable)
        stopRingbackTone()
        startActivity(Intent(this, NativeCallActivity::class.java).apply {
            putExtra("CALL_ID", callId)
            putExtra("WS_TOKEN", wsToken)
            putExtra("PEER_NAME", calleeName)
            putExtra("IS_CALLER", true)
            putExtra("CALL_START_VIDEO", startWithVideo)
        })
        finish()
    }

    /**
     * The 900 ms delay before finish lets the 700 ms busy tone play out while the message is
     * shown.
     */
    private fun finishWithTone(message: String) {
        if (isFinalizing) return
        isFinalizing = true
        pollHandler.removeCallbacks(pollRunnable)
        stopRingbackTone()
        tvCallState.text = message
        playBusyTone()
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        pollHandler.postDelayed({ finish() }, 900)
    }

    /**
     * A separate generator is created for each busy tone and released 800 ms later, after the 700
     * ms tone has ended.
     */
    private fun playBusyTone() {
        try {
            val tone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
            tone.startTone(ToneGenerator.TONE_SUP_BUSY, 700)
            pollHandler.postDelayed({ tone.release() }, 800)
        } catch (e: Exception) {
            Log.e("CALL", "busy tone failed: ${e.message}")
        }
    }

    private fun startRingbackTone() {
        // The null check keeps repeated onResume calls from creating a second generator or a
        // second pulse loop.
        if (isFinalizing || ringbackTone != null) return
        try {
            ringbackTone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 75)
            pollHandler.post(ringbackRunnable)
        } catch (e: Exception) {
            Log.e("CALL", "ringback tone init failed: ${e.message}")
        }
    }

    private fun playRingbackPulse() {
        try {
            ringbackTone?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1800)
        } catch (e: Exception) {
            Log.e("CALL", "ringback tone failed: ${e.message}")
        }
    }

    private fun stopRingbackTone() {
        // Pending pulses are removed before release so no pulse runs on a released generator;
        // nulling the field lets startRingbackTone create a new one.
        pollHandler.removeCallbacks(ringbackRunnable)
        try {
            ringbackTone?.stopTone()
            ringbackTone?.release()
        } catch (_: Exception) {
        }
        ringbackTone = null
    }

    private fun connectWebSocket() {
        if (isFinalizing) return
        val token = wsToken.ifBlank { authManager.getToken().orEmpty() }
        if (token.isBlank()) return
        // Only one client exists at a time; disconnectWebSocket clears it so a later connect can
        // proceed.
        if (wsClient != null) return

        wsClient = CallWebSocketClient(
            this,
            token,
            object : CallWebSocketClient.Listener {
                override fun onConnected() {
                    runOnUiThread {
                        isWsConnected = true
                        // The call is joined only after the connection is up, and on the UI thread
                        // alongside the flag update.
                        wsClient?.joinCall(callId)
                    }
                }

                override fun onDisconnected() {
                    runOnUiThread { isWsConnected = false }
                }

                override fun onError(message: String) {
                    Log.e("CALL_WS", "outgoing ws error: $message")
                }

                override fun onCallStatus(callId: Int, status: String) {
                    // Events for any other call id are ignored, since the socket may deliver
                    // updates for calls this screen does not own.
                    if (callId != this@OutgoingCallActivity.callId) return
                    runOnUiThread { handleCallStatus(status.lowercase(Locale.US)) }
                }

                override fun onCallEnded(callId: Int, reason: String?) {
                    if (callId != this@OutgoingCallActivity.callId) return
                    runOnUiThread {
                        // A null or unknown reason falls through to the generic ended message; for
                        // example, reason "BUSY" lowercases to "busy".
                        when ((reason ?: "").lowercase(Locale.US)) {
                            "timeout" -> finishWithTone(getString(R.string.outgoing_no_answer))
                            "busy" -> finishWithTone(getString(R.string.outgoing_user_busy))
                            "decline" -> finishWithTone(getString(R.string.outgoing_call_declined))
                            else -> finishWithTone(getString(R.string.outgoing_call_ended))
                        }
                    }
                }

                override fun onRawEvent(type: String, payload: JsonObject) {
                    Log.d("CALL_WS", "event=$type payload=$payload")
                }
            }
        ).also { it.connect() }
    }

    private fun disconnectWebSocket() {
        wsClient?.disconnect()
        wsClient = null
        // Clearing the flag makes the poll loop resume REST status checks.
        isWsConnected = false
    }

    /**
     * Shared by the poll and the socket, and expects a lowercase status. Terminal statuses go
     * through finishWithTone, which guards itself with isFinalizing, while "ringing" and
     * "initiated" only update the label.
     */
    private fun handleCallStatus(status: String) {
        when (status) {
            "accepted", "active", "connecting" -> {
                // A status that arrives after cancel, a terminal tone or an earlier hand-off is
                // dropped. isFinalizing is set before the hand-off so a queued poll or socket
                // status cannot also finish with a tone. Any status not listed here is ignored and
                // the ringing state continues.
                if (isFinalizing) return
                isFinalizing = true
                openCallScreen()
            }
            "timeout", "missed", "no_answer" -> finishWithTone(getString(R.string.outgoing_no_answer))
            "rejected", "declined" -> finishWithTone(getString(R.string.outgoing_call_declined))
            "busy" -> finishWithTone(getString(R.string.outgoing_user_busy))
            "failed", "canceled", "cancelled", "ended" -> finishWithTone(getString(R.string.outgoing_call_ended))
            "ringing", "initiated" -> tvCallState.text = getString(R.string.outgoing_ringing)
        }
    }
}
