/*
 * Checks a video note capture result and hands a non-empty file to the chat activity for sending;
 * otherwise it shows a failure toast.
 */
package com.example.shum1lov

import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResult
import java.io.File

internal suspend fun handleVideoNoteResult(
    activity: ChatActivity,
    result: ActivityResult,
    capturedUri: Uri,
    tempFile: File
) {
    // Prefers the URI returned in the result intent and falls back to the URI prepared before
    // launch.
    val returnedVideoUri = result.data?.data ?: capturedUri
    val resolvedFile = activity.resolveCapturedVideoFile(returnedVideoUri, tempFile)
    // A missing or zero-length file counts as failure and is deleted.
    if (resolvedFile == null || !resolvedFile.exists() || resolvedFile.length() <= 0L) {
        resolvedFile?.delete()
        Toast.makeText(activity, R.string.chat_video_note_upload_failed, Toast.LENGTH_SHORT).show()
        return
    }

    activity.sendVideoNoteAttachment(resolvedFile, returnedVideoUri)
}
