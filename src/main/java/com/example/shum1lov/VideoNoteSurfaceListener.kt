/*
 * Plays a video file in a loop on a TextureView's surface once the texture exists, and tears
 * everything down when the texture is destroyed. The surface and player live in Ref holders shared
 * with the caller: the available callback fills them and the destroyed callback releases and nulls
 * them. A playback error shows a toast and dismisses the dialog.
 */
package com.example.shum1lov

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlin.jvm.internal.Ref

class VideoNoteSurfaceListener internal constructor(
    private val videoSurface: Ref.ObjectRef<Surface?>,
    private val videoPlayer: Ref.ObjectRef<MediaPlayer?>,
    private val videoFile: File,
    private val activity: ChatActivity,
    private val dialog: AlertDialog
) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        videoSurface.element = Surface(surface)
        val player = MediaPlayer().apply {
            setDataSource(videoFile.absolutePath)
            setSurface(videoSurface.element)
            isLooping = true
            // Starting waits for the asynchronous prepare to finish, because calling start before
            // preparation is invalid for MediaPlayer.
            setOnPreparedListener { it.start() }
            setOnErrorListener { _, _, _ ->
                Toast.makeText(activity, R.string.chat_attachment_open_failed, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                true
            }
            prepareAsync()
        }
        videoPlayer.element = player
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        videoPlayer.element?.release()
        videoPlayer.element = null
        videoSurface.element?.release()
        videoSurface.element = null
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
