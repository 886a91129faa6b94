/*
 * Holds one chat attachment as read from JSON by Gson; every field is nullable and defaults to
 * null, so keys absent from the payload stay null.
 */
package com.example.shum1lov.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Gson accepts "id" or "attachment_id" for id, and "download_url" or "file_url" for download_url;
 * meta_json keeps its raw JSON tree.
 */
data class ChatAttachment(
    @SerializedName(value = "id", alternate = ["attachment_id"])
    val id: Int? = null,

    val kind: String? = null,

    @SerializedName(value = "download_url", alternate = ["file_url"])
    val download_url: String? = null,

    val thumb_url: String? = null,
    val mime_type: String? = null,

    val size_bytes: Long? = null,
    val duration_ms: Long? = null,

    val width: Int? = null,
    val height: Int? = null,

    val status: String? = null,
    val expires_at: String? = null,

    val original_filename: String? = null,
    val meta_json: JsonElement? = null,

    val unavailable_detail: String? = null,

    val duration_sec: Int? = null,
    val waveform_json: List<Int>? = null
)
