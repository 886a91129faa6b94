/*
 * Carries a call id and status with optional server fields, nesting the full call session.
 */
package com.example.shum1lov.data

data class CallResponse(
    val call_id: Int,
    val status: String,
    val expires_at: String? = null,
    val ws_token: String? = null,
    val server_profile: String? = null,
    val server_host: String? = null,
    val server_title: String? = null,
    val call: CallSession
)
