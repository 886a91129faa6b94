/*
 * Holds the receiver's user id, the only value needed to start a call.
 */
package com.example.shum1lov.data

data class InitiateCallRequest(
    val receiver_id: Int,
)
