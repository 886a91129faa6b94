/*
 * Carries why a call ended; reason defaults to "hangup" when omitted.
 */
package com.example.shum1lov.data

data class EndCallRequest(
    val reason: String = "hangup"
)
