/*
 * Response to completing an attachment: a success flag and optional attachment.
 */
package com.example.shum1lov.data

data class AttachmentCompleteResponse(
    val ok: Boolean,
    val attachment: ChatAttachment? = null
)
