/*
 * Body for `updateMe`; Gson omits null fields, so only the fields that are set get sent.
 */
package com.example.shum1lov.data

data class UpdateProfileRequest(
    val username: String? = null,
    val first_name: String? = null,
    val last_name: String? = null,
    val tag: String? = null
)
