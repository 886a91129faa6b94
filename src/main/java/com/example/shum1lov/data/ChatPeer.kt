/*
 * Identifies another chat participant by id and username, with an optional tag.
 */
package com.example.shum1lov.data

data class ChatPeer(
    val id: Int,
    val username: String,
    val tag: String? = null
)
