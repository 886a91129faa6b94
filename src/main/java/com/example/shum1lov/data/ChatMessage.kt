/*
 * Holds one chat message as Gson decodes it: sender, text, delivery and read state, attachments,
 * reactions, reply link, and edit and delete times. The annotated fields accept several JSON key
 * spellings. meta_json keeps arbitrary JSON unparsed.
 */
package com.example.shum1lov.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Gson fills status, delivered_at and read_at from whichever listed key appears, but writes them
 * back under the first name only.
 */
data class ChatMessage(
    val id: Int,
    val type: String,
    val text: String? = null,
    val sender: User,
    @SerializedName(value = "status", alternate = ["delivery_status", "message_status"])
    val status: String? = null,
    @SerializedName(value = "delivered_at", alternate = ["deliveredAt", "delivered_ts"])
    val delivered_at: String? = null,
    @SerializedName(value = "read_at", alternate = ["readAt", "seen_at", "seenAt", "read_ts"])
    val read_at: String? = null,
    val attachment: ChatAttachment? = null,
    val meta_json: JsonElement? = null,
    val reply_to_message_id: Int? = null,
    val attachments: List<ChatAttachment> = emptyList(),
    val reactions: List<ChatReaction> = emptyList(),
    val created_at: String,
    val edited_at: String? = null,
    val deleted_at: String? = null,
    val is_outgoing: Boolean
)
