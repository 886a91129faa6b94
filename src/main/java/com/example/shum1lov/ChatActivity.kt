package com.example.shum1lov

import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.shum1lov.data.AuthManager
import java.io.File

class ChatActivity : AppCompatActivity() {

    internal lateinit var authManager: AuthManager

    class SelectedFileTooLargeException : Exception("file too large")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        authManager = AuthManager(this)
        setContentView(R.layout.activity_chat)
    }

    internal fun resolveCapturedVideoFile(uri: Uri, tempFile: File): File? = tempFile

    internal suspend fun sendVideoNoteAttachment(file: File, uri: Uri) {
    }

    internal suspend fun saveImageToGallery(bytes: ByteArray): Boolean = false

    internal fun safeDisplayFilename(name: String): String = name

    internal fun extensionForMime(mime: String?): String = "bin"
}
