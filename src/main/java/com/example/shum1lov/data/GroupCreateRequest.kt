/*
 * Holds a group title and the list of member ids.
 */
package com.example.shum1lov.data

data class GroupCreateRequest(
    val title: String,
    val member_ids: List<Int>
)
