/*
 * Creates the app's notification channels and registers the device's Firebase Cloud Messaging
 * token with the server. Channel setup does nothing below Android O; otherwise it creates three
 * channels, calls at high importance and chats and updates at default importance. Token
 * registration runs only for a logged-in AuthManager. It waits for the token callback, pairs the
 * token with the device's ANDROID_ID and posts both through ShumLineApi.
 */
package com.example.shum1lov

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.PushRegisterRequest
import com.example.shum1lov.data.ShumLineApi
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object PushManager {

    /**
     * Channel ids; a notification is filed under a channel only when it names one of these exact
     * strings.
     */
    const val CHANNEL_CALLS = "calls"
    const val CHANNEL_CHATS = "chats"
    const val CHANNEL_UPDATES = "updates"

    fun ensureNotificationChannels(context: Context) {
        // Channels exist only from API 26, so older versions return before touching
        // NotificationManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Without the service no channel is created and nothing throws.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        listOf(
            Triple(CHANNEL_CALLS, R.string.notification_call_channel_name, R.string.notification_call_channel_description),
            Triple(CHANNEL_CHATS, R.string.notification_chat_channel_name, R.string.notification_chat_channel_description),
            Triple(CHANNEL_UPDATES, R.string.notification_update_channel_name, R.string.notification_update_channel_description)
        ).forEach { (id, name, description) ->
            val importance = if (id == CHANNEL_CALLS) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
            // Creating a channel whose id already exists keeps the importance the user has set, so
            // this can run on every start.
            manager.createNotificationChannel(
                NotificationChannel(id, context.getString(name), importance).apply {
                    this.description = context.getString(description)
                }
            )
        }
    }

    /**
     * Registers this device's push token for the logged-in user; a failure is only logged, so it
     * never blocks the caller.
     */
    suspend fun registerPushTokenIfPossible(context: Context, authManager: AuthManager) {
        if (!authManager.isLoggedIn()) return
        try {
            // suspendCoroutine turns the Task callback into a suspend call; a failed task resumes
            // with null, and the elvis return then skips the server call.
            val token = suspendCoroutine<String?> { continuation ->
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    continuation.resume(if (task.isSuccessful) task.result else null)
                }
            } ?: return
            // A null ANDROID_ID becomes an empty string instead of failing the request.
            val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            ShumLineApi.create(authManager).registerPush(PushRegisterRequest(token, deviceId))
            Log.d("PUSH", "push token registered")
        } catch (e: Exception) {
            // Exceptions from the token Task or from registerPush end here, so the caller
            // continues either way.
            Log.e("PUSH", "push registration failed: ${e.message}")
        }
    }
}
