/*
 * Response to initiating an attachment: its id plus optional upload URL, status, size limit and
 * expiry.
 */
package com.example.shum1lov.data

data class AttachmentInitiateResponse(
    val attachment_id: Int,
    val upload_url: String? = null,
    val status: String? = null,
    val max_size_bytes: Long? = null,
    val expires_at: String? = null
)
