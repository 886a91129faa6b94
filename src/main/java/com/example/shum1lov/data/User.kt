/*
 * Profile shape returned by `getMe`, `updateMe` and the friend list, with JSON keys as names.
 */
package com.example.shum1lov.data

data class User(
    val id: Int,
    val username: String,
    val first_name: String = "",
    val last_name: String = "",
    val tag: String? = null,
    val avatar_url: String? = null
)
