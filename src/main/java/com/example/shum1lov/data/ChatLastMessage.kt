/*
 * Holds a chat's last message; of its fields, only text is nullable.
 */
package com.example.shum1lov.data

data class ChatLastMessage(
    val id: Int,
    val type: String,
    val text: String? = null,
    val sender_id: Int,
    val created_at: String
)
