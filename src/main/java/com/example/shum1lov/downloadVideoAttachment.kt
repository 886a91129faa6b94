package com.example.shum1lov

import java.io.File
import java.io.FileOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request

@Throws(Exception::class)
internal fun ChatActivity.downloadVideoAttachment(url: String, mimeType: String?): File {
    val request = Request.Builder()
        .url(url)
        .apply { authManager.getToken()?.let { addHeader("Authorization", "Token $it") } }
        .build()
    OkHttpClient().newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            if (response.code == 410) throw IllegalStateException("gone")
            throw IllegalStateException("HTTP ${response.code}")
        }
        // The extension follows the MIME type, so a player that sniffs the file suffix picks the
        // right format.
        val extension = extensionForMime(mimeType)
        val file = File(cacheDir, "video_play_${System.currentTimeMillis()}.$extension")
        // The copy has no size limit. A missing body falls through to the elvis and throws "empty
        // video" before any file is created; a failed copy drops the partial file.
        try {
            response.body?.byteStream()?.use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                    output.flush()
                }
            } ?: throw IllegalStateException("empty video")
        } catch (e: Exception) {
            file.delete()
            throw e
        }
        return file
    }
}
