/*
 * Sign-up payload whose name fields default to empty strings, so only username and both passwords
 * must be given.
 */
package com.example.shum1lov.data

data class RegisterRequest(
    val username: String,
    val password: String,
    val password_confirm: String,
    val first_name: String = "",
    val last_name: String = ""
)
