/*
 * Saves image bytes through saveImageToGallery and shows a short toast saying whether saving
 * succeeded.
 */
package com.example.shum1lov

import android.widget.Toast

internal suspend fun ChatActivity.showSavedImageResult(imageBytes: ByteArray) {
    val saved = saveImageToGallery(imageBytes)
    Toast.makeText(
        this,
        if (saved) R.string.chat_attachment_saved else R.string.chat_attachment_save_failed,
        Toast.LENGTH_SHORT
    ).show()
}
