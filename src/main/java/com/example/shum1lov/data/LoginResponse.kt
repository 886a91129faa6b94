/*
 * Pairs the returned token string with a User; neither field can be null.
 */
package com.example.shum1lov.data

data class LoginResponse(
    val token: String,
    val user: User,
)
