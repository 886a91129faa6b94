/*
 * Carries a single user id naming whom the request targets.
 */
package com.example.shum1lov.data

data class FriendRequestCreateRequest(
    val user_id: Int
)
