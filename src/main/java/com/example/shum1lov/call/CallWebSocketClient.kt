/*
 * Keeps one OkHttp WebSocket to the call server's /ws/calls endpoint and translates between JSON
 * messages and Listener callbacks. connect opens the socket with the token as a query parameter,
 * and the send methods serialise call events, SDP and ICE candidates. Incoming text is parsed in
 * handleMessage, routed by its type field and then reported again through onRawEvent. The socket
 * field is the shared state: connect does nothing while it is set, sends are dropped while it is
 * null, disconnect clears it, and close or failure callbacks from any other socket are ignored.
 */
package com.example.shum1lov.call

import android.content.Context
import android.util.Log
import com.example.shum1lov.ServerConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class CallWebSocketClient(
    private val context: Context,
    private val wsToken: String,
    private val listener: Listener
) {
    /**
     * OkHttp calls these from its WebSocket thread, not the main thread; the SDP and ICE methods
     * default to no-ops, so listeners override only what they need.
     */
    interface Listener {
        fun onConnected()
        fun onDisconnected()
        fun onError(message: String)
        fun onCallStatus(callId: Int, status: String)
        fun onCallEnded(callId: Int, reason: String?)
        fun onSdpOffer(callId: Int, sdp: String) {}
        fun onSdpAnswer(callId: Int, sdp: String) {}
        fun onIceCandidate(callId: Int, candidate: String, sdpMid: String?, sdpMLineIndex: Int?) {}
        fun onRawEvent(type: String, payload: JsonObject)
    }

    // No read timeout: the socket stays open for the whole call
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    private val gson = Gson()
    private var socket: WebSocket? = null

    fun connect() {
        if (socket != null) return
        val url = "${ServerConfig.wsBaseUrl(context)}/ws/calls?token=$wsToken"
        // The token is masked so that it does not reach the log.
        Log.d(TAG, "connect url=${url.substringBefore("?token=")}?token=***")
        val request = Request.Builder().url(url).build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "onOpen code=${response.code}")
                listener.onConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d(TAG, "onMessage raw=$text")
                handleMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "onClosing code=$code reason=$reason")
                // Answering the server's close with the same code and reason completes the close
                // handshake, which leads on to onClosed.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "onClosed code=$code reason=$reason")
                // A socket replaced by a later connect no longer speaks for the connection.
                if (socket != null && socket !== webSocket) return
                listener.onDisconnected()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "onFailure code=${response?.code} error=${t.message}")
                // This is the same stale-socket check as in onClosed; a failure on the current
                // socket reports the error before the disconnect.
                if (socket != null && socket !== webSocket) return
                listener.onError(t.message ?: "WebSocket failure")
                listener.onDisconnected()
            }
        })
    }

    /**
     * Because socket is cleared at once, a new connect can start right away, and the later
     * onClosed passes the stale check and still calls onDisconnected.
     */
    fun disconnect() {
        Log.d(TAG, "disconnect requested")
        socket?.close(1000, "client_close")
        socket = null
    }

    fun joinCall(callId: Int) {
        // Call ids travel as strings on the wire, and handleMessage turns them back into numbers
        // with toIntOrNull.
        sendEvent("call.join", mapOf("call_id" to callId.toString()))
    }

    fun sendHangup(callId: Int, reason: String = "hangup") {
        sendEvent(
            "call.hangup",
            mapOf(
                "call_id" to callId.toString(),
                "reason" to reason
            )
        )
    }

    fun sendMediaConnected(callId: Int) {
        sendEvent("call.media_connected", mapOf("call_id" to callId.toString()))
    }

    fun sendSdpOffer(callId: Int, sdp: String) {
        val payload = JsonObject().apply {
            addProperty("type", "sdp.offer")
            addProperty("call_id", callId.toString())
            addProperty("sdp", sdp)
        }
        // Nothing is sent when no socket is set, and unlike sendEvent these messages are not
        // logged.
        socket?.send(gson.toJson(payload))
    }

    fun sendSdpAnswer(callId: Int, sdp: String) {
        val payload = JsonObject().apply {
            addProperty("type", "sdp.answer")
            addProperty("call_id", callId.toString())
            addProperty("sdp", sdp)
        }
        socket?.send(gson.toJson(payload))
    }

    fun sendIceCandidate(callId: Int, candidate: String, sdpMid: String?, sdpMLineIndex: Int?) {
        val payload = JsonObject().apply {
            addProperty("type", "ice.candidate")
            addProperty("call_id", callId.toString())
            addProperty("candidate", candidate)
            // Optional fields are left out rather than sent as null or blank.
            if (!sdpMid.isNullOrBlank()) addProperty("sdpMid", sdpMid)
            if (sdpMLineIndex != null) addProperty("sdpMLineIndex", sdpMLineIndex)
        }
        socket?.send(gson.toJson(payload))
    }

    private fun sendEvent(type: String, fields: Map<String, String>) {
        val payload = JsonObject().apply {
            addProperty("type", type)
            fields.forEach { (key, value) -> addProperty(key, value) }
        }
        Log.d(TAG, "send type=$type payload=$payload")
        socket?.send(gson.toJson(payload))
    }

    private fun handleMessage(text: String) {
        try {
            // A message that is not a JSON object throws here and is only logged by the catch
            // below.
            val root = JsonParser().parse(text).asJsonObject
            val type = root.getString("type").orEmpty()
            // This works for numeric and string ids alike; an id that is absent, null or not an
            // integer becomes null, and the call-specific events below are then ignored.
            val callId = root.getString("call_id")?.toIntOrNull()
            when (type) {
                "call.status" -> {
                    if (callId != null) {
                        val status = root.getString("status").orEmpty()
                        listener.onCallStatus(callId, status)
                    }
                }
                "call.ended" -> {
                    if (callId != null) {
                        val reason = root.getString("reason")
                        listener.onCallEnded(callId, reason)
                    }
                }
                "sdp.offer" -> {
                    if (callId != null) {
                        val sdp = root.getString("sdp").orEmpty()
                        // Blank SDP or candidate text is dropped instead of being passed on.
                        if (sdp.isNotBlank()) {
                            listener.onSdpOffer(callId, sdp)
                        }
                    }
                }
                "sdp.answer" -> {
                    if (callId != null) {
                        val sdp = root.getString("sdp").orEmpty()
                        if (sdp.isNotBlank()) {
                            listener.onSdpAnswer(callId, sdp)
                        }
                    }
                }
                "ice.candidate" -> {
                    if (callId != null) {
                        val candidate = root.getString("candidate").orEmpty()
                        if (candidate.isNotBlank()) {
                            val sdpMid = root.getString("sdpMid")
                            // A missing or non-numeric index reaches the listener as null.
                            val sdpMLineIndex = root.getInt("sdpMLineIndex")
                            listener.onIceCandidate(callId, candidate, sdpMid, sdpMLineIndex)
                        }
                    }
                }
                "error" -> {
                    listener.onError(root.getString("message") ?: "WebSocket error")
                }
            }
            // This runs for every parsed object, including unknown types and events skipped above,
            // after any typed callback.
            listener.onRawEvent(type, root)
        } catch (e: Exception) {
            // This also catches exceptions thrown inside listener callbacks.
            Log.e(TAG, "Failed to parse message: ${e.message}")
        }
    }

    /**
     * Returns null for a missing key, a JSON null, or a value with no string form such as an
     * object or array.
     */
    private fun JsonObject.getString(key: String): String? {
        if (!has(key)) return null
        val value = get(key)
        if (value == null || value.isJsonNull) return null
        return try {
            value.asString
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Follows the same rules as getString, for values that cannot be read as an Int.
     */
    private fun JsonObject.getInt(key: String): Int? {
        if (!has(key)) return null
        val value = get(key)
        if (value == null || value.isJsonNull) return null
        return try {
            value.asInt
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private const val TAG = "CALL_WS"
    }
}
