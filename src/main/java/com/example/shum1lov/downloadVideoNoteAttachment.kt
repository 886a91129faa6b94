/*
 * Downloads a video note and writes it to an .mp4 file in the cache directory, returning that
 * file. Status handling matches the other attachment downloads.
 */
package com.example.shum1lov

import java.io.File
import java.io.FileOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request

@Throws(Exception::class)
internal fun ChatActivity.downloadVideoNoteAttachment(url: String): File {
    val request = Request.Builder()
        .url(url)
        .apply { authManager.getToken()?.let { addHeader("Authorization", "Token $it") } }
        .build()
    OkHttpClient().newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            if (response.code == 410) throw IllegalStateException("gone")
            throw IllegalStateException("HTTP ${response.code}")
        }
        // The whole body is read into memory before the file is created, so a failed download
        // leaves nothing on disk.
        val bytes = response.body?.bytes() ?: throw IllegalStateException("empty video")
        val file = File(cacheDir, "video_note_play_${System.currentTimeMillis()}.mp4")
        FileOutputStream(file).use { output ->
            output.write(bytes)
            output.flush()
        }
        return file
    }
}
