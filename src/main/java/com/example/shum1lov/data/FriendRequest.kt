/*
 * Holds one friend request: status, both users and string timestamps.
 */
package com.example.shum1lov.data

data class FriendRequest(
    val id: Int,
    val status: String,
    val from_user: User,
    val to_user: User,
    val created_at: String,
    val updated_at: String
)
