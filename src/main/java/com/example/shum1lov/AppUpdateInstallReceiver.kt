/*
 * Turns the installer's status broadcast into feedback for the user. A pending confirmation opens
 * the system's confirm screen, success shows a short toast, and any other status shows the
 * installer's own message. createPendingIntent builds the broadcast target that a session commit
 * hands to the installer, which later fires it with the status extras that onReceive reads.
 */
package com.example.shum1lov

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import android.widget.Toast

/**
 * Receives the status of the PackageInstaller session that AppUpdateManager commits.
 */
class AppUpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra counts as a failure, so it lands in the error branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        Log.d("APP_UPDATE", "install status=$status")
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // A receiver has no activity task of its own, so starting the confirm screen needs
                // FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS ->
                Toast.makeText(context, R.string.update_install_started, Toast.LENGTH_SHORT).show()
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                Toast.makeText(context, context.getString(R.string.error_message, message), Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        fun createPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, AppUpdateInstallReceiver::class.java)
            // Mutable, so the installer can add its status extras.
            return PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        }
    }
}
