/*
 * Request body for completing an attachment, with an optional status string.
 */
package com.example.shum1lov.data

data class AttachmentCompleteRequest(
    val status: String? = null
)
