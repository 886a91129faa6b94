/*
 * Carries only a user id, the single field of this request.
 */
package com.example.shum1lov.data

data class DirectChatRequest(
    val user_id: Int
)
