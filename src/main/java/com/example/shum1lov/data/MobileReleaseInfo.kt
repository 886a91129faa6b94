/*
 * Describes one published app release: its version code, optional name and notes, a mandatory
 * flag, and the package link with optional size and checksum.
 */
package com.example.shum1lov.data

data class MobileReleaseInfo(
    val version_code: Int,
    val version_name: String? = null,
    val min_supported_code: Int? = null,
    val mandatory: Boolean = false,
    val title: String? = null,
    val notes: String? = null,
    val apk_url: String,
    val apk_size_bytes: Long? = null,
    val apk_sha256: String? = null,
    val published_at: String? = null
)
