/*
 * Holds one call between two users, with status, string timestamps and optional server fields.
 */
package com.example.shum1lov.data

/**
 * Only id, status, caller and receiver lack null defaults and must be given.
 */
data class CallSession(
    val id: Int,
    val room_name: String? = null,
    val status: String,
    val ended_reason: String? = null,
    val caller: User,
    val receiver: User,
    val created_at: String? = null,
    val ringing_at: String? = null,
    val accepted_at: String? = null,
    val answered_at: String? = null,
    val ended_at: String? = null,
    val last_signal_at: String? = null,
    val expires_at: String? = null,
    val server_profile: String? = null,
    val server_host: String? = null,
    val server_title: String? = null
)
