/*
 * Holds a username and password together as one login request value.
 */
package com.example.shum1lov.data

data class LoginRequest(
    val username: String,
    val password: String
)
