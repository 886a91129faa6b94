/*
 * Carries a list of user ids as the only field of the request.
 */
package com.example.shum1lov.data

data class GroupMembersAddRequest(
    val user_ids: List<Int>,
)
