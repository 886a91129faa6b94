/*
 * Holds one chat list entry; peer, title, avatar and member count are nullable, while unread_count
 * defaults to zero.
 */
package com.example.shum1lov.data

data class ConversationSummary(
    val id: Int,
    val type: String,
    val created_at: String,
    val updated_at: String,
    val peer: ChatPeer? = null,
    val title: String? = null,
    val avatar_url: String? = null,
    val members_count: Int? = null,
    val last_message: ChatLastMessage? = null,
    val unread_count: Int = 0
)
