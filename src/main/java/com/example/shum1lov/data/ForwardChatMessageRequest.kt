/*
 * Carries only the id of the chat the message targets.
 */
package com.example.shum1lov.data

data class ForwardChatMessageRequest(val target_chat_id: Int)
