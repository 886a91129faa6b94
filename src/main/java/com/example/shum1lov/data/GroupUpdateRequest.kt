/*
 * Both fields default to null, so a caller can set either one without the other.
 */
package com.example.shum1lov.data

data class GroupUpdateRequest(
    val title: String? = null,
    val avatar_url: String? = null,
)
