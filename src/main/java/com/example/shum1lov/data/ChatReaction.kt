/*
 * Records one emoji reaction, where user_id stays null when the JSON omits it.
 */
package com.example.shum1lov.data

data class ChatReaction(
    val emoji: String,
    val user_id: Int? = null
)
