package com.example.shum1lov

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.shum1lov.call.CallWebSocketClient

class NativeCallActivity : AppCompatActivity() {

    internal var wsClient: CallWebSocketClient? = null
    internal var callId: Int = -1
    internal var isMakingOffer = false
    internal var pendingRenegotiation = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_call)
    }

    internal fun renegotiateAfterMediaChange() {
    }
}
