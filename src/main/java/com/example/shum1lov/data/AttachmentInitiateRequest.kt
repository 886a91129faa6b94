/*
 * Request body describing a file to register as an attachment; media dimensions, duration and
 * extra JSON metadata are optional.
 */
package com.example.shum1lov.data

import com.google.gson.JsonObject

data class AttachmentInitiateRequest(
    val kind: String,
    val filename: String,
    val mime_type: String,
    val size_bytes: Long,
    val duration_ms: Long? = null,
    val width: Int? = null,
    val height: Int? = null,
    val meta_json: JsonObject? = null
)
