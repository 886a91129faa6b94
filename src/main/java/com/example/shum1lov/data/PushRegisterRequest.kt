/*
 * Pairs a push token with a device id, and both values are required.
 */
package com.example.shum1lov.data

data class PushRegisterRequest(
    val token: String,
    val device_id: String
)
