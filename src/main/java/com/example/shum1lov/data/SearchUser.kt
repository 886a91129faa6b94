/*
 * One user search result, where tag may be null but relationship_status is always present.
 */
package com.example.shum1lov.data

data class SearchUser(
    val id: Int,
    val username: String,
    val tag: String? = null,
    val relationship_status: String
)
