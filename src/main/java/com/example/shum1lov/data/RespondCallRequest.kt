/*
 * Wraps the single action string sent in response to a call, and its value is not checked here.
 */
package com.example.shum1lov.data

data class RespondCallRequest(
    val action: String
)
