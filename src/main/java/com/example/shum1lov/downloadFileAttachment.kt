/*
 * Downloads an attachment into the activity's cache directory, sending the auth token when there
 * is one, and returns the file. A non-successful response throws, with 410 reported as "gone". A
 * body larger than ChatActivity.MAX_ATTACHMENT_BYTES throws SelectedFileTooLargeException.
 */
package com.example.shum1lov

import java.io.File
import java.io.FileOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request

@Throws(Exception::class)
internal fun ChatActivity.downloadFileAttachment(url: String, filename: String): File {
    val request = Request.Builder()
        .url(url)
        .apply { authManager.getToken()?.let { addHeader("Authorization", "Token $it") } }
        .build()
    OkHttpClient().newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            if (response.code == 410) throw IllegalStateException("gone")
            throw IllegalStateException("HTTP ${response.code}")
        }
        val body = response.body ?: throw IllegalStateException("empty file")
        // contentLength is -1 when the server gives no length, so this check only catches declared
        // sizes; the running total in the copy loop covers the rest.
        if (body.contentLength() > ChatActivity.MAX_ATTACHMENT_BYTES) throw ChatActivity.SelectedFileTooLargeException()
        // The millisecond timestamp keeps repeated downloads of the same filename from sharing a
        // path.
        val file = File(cacheDir, "open_${System.currentTimeMillis()}_${safeDisplayFilename(filename)}")
        try {
            body.byteStream().use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The check comes before the write, so the chunk that crosses the limit is
                        // never written.
                        if (total > ChatActivity.MAX_ATTACHMENT_BYTES) throw ChatActivity.SelectedFileTooLargeException()
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                }
            }
        } catch (e: Exception) {
            // Any failure, including the size limit, removes the partial file before rethrowing.
            file.delete()
            throw e
        }
        return file
    }
}
