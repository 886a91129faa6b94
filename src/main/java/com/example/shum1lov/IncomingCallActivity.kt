/*
 * Shows a ringing screen for one call and sends the user's accept or decline to the server through
 * a ShumLineApi built for the call's profile, then closes. onCreate reads the extras and checks
 * whether that profile is the active one. It wires the buttons and, only for the active profile,
 * opens a CallWebSocketClient that watches the call's status. The respond path and the socket path
 * (closeRinging) both go through isFinalizing, so whichever comes first finishes the activity and
 * the other does nothing. An accepted call passes callId, the response's ws token and the caller's
 * name to NativeCallActivity.
 */
package com.example.shum1lov

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.shum1lov.call.CallWebSocketClient
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.RespondCallRequest
import com.example.shum1lov.data.ShumLineApi
import com.example.shum1lov.databinding.ActivityIncomingCallBinding
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/**
 * Incoming-call screen (extras CALL_ID, CALLER_NAME and CALL_SERVER_PROFILE, the profile value the
 * call came in through). It answers through that profile; a call from the profile that is not
 * active is answered by switching to it first. The screen closes when the caller hangs up.
 */
class IncomingCallActivity : AppCompatActivity() {

    private lateinit var binding: ActivityIncomingCallBinding
    private lateinit var authManager: AuthManager
    private lateinit var api: ShumLineApi
    private lateinit var callProfile: ServerConfig.Profile
    /**
     * Holds both ring animators so onDestroy can cancel them, since they repeat without end.
     */
    private val waveAnimators = mutableListOf<ObjectAnimator>()

    /**
     * Stays -1 when the CALL_ID extra is absent, and that value is still passed to respondCall and
     * joinCall.
     */
    private var callId = -1
    private var callerName = ""
    /** Set once the screen answers or closes, so status events that follow are ignored. */
    private var isFinalizing = false
    private var wsClient: CallWebSocketClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIncomingCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        authManager = AuthManager(this)
        // If profileFromValue gives null, the active profile is used, so otherServer below comes
        // out false.
        callProfile = ServerConfig.profileFromValue(intent.getStringExtra("CALL_SERVER_PROFILE"))
            ?: ServerConfig.getActiveProfile(this)
        api = ShumLineApi.create(authManager, callProfile)

        callId = intent.getIntExtra("CALL_ID", -1)
        callerName = intent.getStringExtra("CALLER_NAME").orEmpty()
            .ifBlank { getString(R.string.incoming_caller_unknown) }
        binding.tvCallerName.text = callerName
        // Shows the first character upper-cased, for example "anna" gives "A".
        binding.tvCallerInitial.text = callerName.take(1).uppercase()

        // The call screen talks to the active profile's server, so a call from the other one is
        // answered only through the switch button.
        val otherServer = callProfile != ServerConfig.getActiveProfile(this)
        binding.tvCallServerHint.visibility = if (otherServer) View.VISIBLE else View.GONE
        binding.btnSwitchCallServer.visibility = if (otherServer) View.VISIBLE else View.GONE
        binding.btnAccept.visibility = if (otherServer) View.GONE else View.VISIBLE

        binding.btnAccept.setOnClickListener { respond(accept = true) }
        binding.btnDecline.setOnClickListener { respond(accept = false) }
        binding.btnSwitchCallServer.setOnClickListener {
            // The profile is made active before answering, so the call screen, which follows the
            // active profile, reaches the server the call came from.
            ServerConfig.setActiveProfile(this, callProfile)
            respond(accept = true)
        }

        startWaveAnimation()
        // On the other server no socket is opened, so a caller hang-up there is not seen and the
        // screen stays until a button is pressed.
        if (!otherServer) connectWebSocket()
    }

    override fun onDestroy() {
        waveAnimators.forEach { it.cancel() }
        waveAnimators.clear()
        // Nulling the client turns a late onConnected into a no-op, because it calls
        // wsClient?.joinCall.
        wsClient?.disconnect()
        wsClient = null
        super.onDestroy()
    }

    private fun respond(accept: Boolean) {
        // Double taps, or a tap after the socket has closed the screen, do nothing, so only the
        // first respond reaches the server.
        if (isFinalizing) return
        isFinalizing = true
        lifecycleScope.launch {
            try {
                // A decline also goes to the server but starts nothing. If respondCall throws, the
                // finally block still closes the screen, so it never goes back to ringing.
                val response = api.respondCall(callId, RespondCallRequest(if (accept) "accept" else "decline"))
                if (accept) {
                    startActivity(Intent(this@IncomingCallActivity, NativeCallActivity::class.java).apply {
                        putExtra("CALL_ID", callId)
                        // A missing ws_token is passed on as an empty string.
                        putExtra("WS_TOKEN", response.ws_token.orEmpty())
                        putExtra("PEER_NAME", callerName)
                        putExtra("IS_CALLER", false)
                    })
                }
            } catch (e: Exception) {
                Log.e("INCOMING_CALL", "respondCall failed: ${e.message}")
                // Answering fails mostly because the call has ended meanwhile.
                if (accept) Toast.makeText(this@IncomingCallActivity, R.string.outgoing_call_ended, Toast.LENGTH_SHORT).show()
            } finally {
                // Runs after startActivity on success, so the call screen takes the place of the
                // ringing one.
                finish()
            }
        }
    }

    private fun connectWebSocket() {
        // connectWebSocket runs only when otherServer is false, so this token belongs to the
        // active profile.
        val token = authManager.getToken(callProfile).orEmpty()
        wsClient = CallWebSocketClient(this, token, object : CallWebSocketClient.Listener {
            override fun onConnected() {
                // The join waits for the socket to be up. It reads wsClient on the UI thread,
                // where onDestroy nulls it.
                runOnUiThread { wsClient?.joinCall(callId) }
            }

            override fun onDisconnected() = Unit

            override fun onError(message: String) {
                Log.e("INCOMING_CALL", "ws error: $message")
            }

            override fun onCallStatus(callId: Int, status: String) {
                // Any status for this call other than "ringing" closes the screen, and events for
                // other call ids are ignored.
                if (callId == this@IncomingCallActivity.callId && status != "ringing") runOnUiThread { closeRinging() }
            }

            override fun onCallEnded(callId: Int, reason: String?) {
                if (callId == this@IncomingCallActivity.callId) runOnUiThread { closeRinging() }
            }

            override fun onRawEvent(type: String, payload: JsonObject) = Unit
        }).also { it.connect() }
    }

    private fun closeRinging() {
        // Shares the flag with respond, so a hang-up that arrives after the user tapped a button
        // leaves respond's own finish path in charge.
        if (isFinalizing) return
        isFinalizing = true
        finish()
    }

    /** Two rings grow and fade out of step, as on the splash screen. */
    private fun startWaveAnimation() {
        waveAnimators += waveAnimator(binding.waveOne, 0)
        // The second ring starts 800 ms later, half of the 1 600 ms cycle, so one ring is mid-way
        // while the other restarts.
        waveAnimators += waveAnimator(binding.waveTwo, 800)
        waveAnimators.forEach { it.start() }
    }

    private fun waveAnimator(target: View, delayMs: Long): ObjectAnimator =
        ObjectAnimator.ofPropertyValuesHolder(
            target,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.6f, 1.1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.6f, 1.1f),
            PropertyValuesHolder.ofFloat(View.ALPHA, 0.5f, 0f)
        ).apply {
            // In each cycle the scale goes from 0.6 to 1.1 while alpha goes from 0.5 to 0, so a
            // ring fades out as it reaches full size. RESTART then jumps back to 0.6 and 0.5.
            duration = 1_600
            startDelay = delayMs
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.RESTART
        }
}
