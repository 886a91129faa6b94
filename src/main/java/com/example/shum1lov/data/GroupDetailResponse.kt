package com.example.shum1lov.data

/**
 * Every field has a default, so Kotlin gives the class a no-argument constructor that Gson calls;
 * a body that omits fields still builds with them: no peer, zero counts, empty member list.
 */
data class GroupDetailResponse(
    val id: Int = 0,
    val type: String = "",
    val created_at: String = "",
    val updated_at: String = "",
    val peer: ChatPeer? = null,
    val title: String = "",
    val avatar_url: String? = null,
    val members_count: Int = 0,
    val last_message: ChatLastMessage? = null,
    val unread_count: Int = 0,
    val members: List<GroupMemberInfo> = emptyList(),
)
