package com.example.shum1lov.data

/**
 * Fields after updated_at have defaults, so a body that omits them still builds: no peer, zero
 * counts, empty member list.
 */
data class GroupDetailResponse(
    val id: Int,
    val type: String,
    val created_at: String,
    val updated_at: String,
    val peer: ChatPeer? = null,
    val title: String,
    val avatar_url: String? = null,
    val members_count: Int = 0,
    val last_message: ChatLastMessage? = null,
    val unread_count: Int = 0,
    val members: List<GroupMemberInfo> = emptyList(),
)
