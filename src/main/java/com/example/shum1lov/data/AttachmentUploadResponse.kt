/*
 * Response to an attachment upload: a success flag and optional attachment id.
 */
package com.example.shum1lov.data

data class AttachmentUploadResponse(
    val ok: Boolean,
    val attachment_id: Int? = null
)
