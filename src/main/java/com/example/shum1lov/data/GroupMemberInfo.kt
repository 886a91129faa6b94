/*
 * Pairs a User with a role string; the added_at time defaults to null.
 */
package com.example.shum1lov.data

data class GroupMemberInfo(
    val user: User,
    val role: String,
    val added_at: String? = null,
)
