/*
 * Pairs a list of messages with an optional next_before integer, null when absent.
 */
package com.example.shum1lov.data

data class ChatMessagesResponse(
    val results: List<ChatMessage>,
    val next_before: Int? = null
)
