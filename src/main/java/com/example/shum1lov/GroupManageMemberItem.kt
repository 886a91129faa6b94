/*
 * Holds one user with flags for group membership and ownership.
 */
package com.example.shum1lov

import com.example.shum1lov.data.User

data class GroupManageMemberItem(
    val user: User,
    val isMember: Boolean,
    val isOwner: Boolean
)
