/*
 * Outgoing chat message that needs a type and a client message id, while text, attachment and
 * reply target are optional.
 */
package com.example.shum1lov.data

data class SendChatMessageRequest(
    val type: String,
    val text: String? = null,
    val attachment_id: Int? = null,
    val client_message_id: String,
    val reply_to_message_id: Int? = null
)
