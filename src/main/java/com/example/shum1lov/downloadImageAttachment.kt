/*
 * Fetches an image attachment into memory, sending the auth token if one exists, and returns its
 * bytes. A failed response throws, with 410 reported as "gone".
 */
package com.example.shum1lov

import okhttp3.OkHttpClient
import okhttp3.Request

@Throws(Exception::class)
internal fun ChatActivity.downloadImageAttachment(url: String): ByteArray {
    val request = Request.Builder()
        .url(url)
        .apply { authManager.getToken()?.let { addHeader("Authorization", "Token $it") } }
        .build()
    OkHttpClient().newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            if (response.code == 410) throw IllegalStateException("gone")
            throw IllegalStateException("HTTP ${response.code}")
        }
        return response.body?.bytes() ?: throw IllegalStateException("empty image")
    }
}
