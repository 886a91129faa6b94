/*
 * Platform defaults to "android" and device_id to null; both version codes must be passed.
 */
package com.example.shum1lov.data

data class MobileReleaseEventRequest(
    val event: String,
    val platform: String = "android",
    val version_code: Int,
    val client_version_code: Int,
    val device_id: String? = null,
)
