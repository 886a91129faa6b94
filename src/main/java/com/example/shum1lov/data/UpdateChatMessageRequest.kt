/*
 * Holds only the replacement text for updating a chat message.
 */
package com.example.shum1lov.data

data class UpdateChatMessageRequest(
    val text: String
)
