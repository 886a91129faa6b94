/*
 * Checks a release endpoint for a newer Android build, offers it in a dialog, downloads the APK
 * through DownloadManager and hands it to the system installer. The flow runs checkForUpdates,
 * then showUpdateDialog, startDownload, handleDownloadCompleted and openInstaller in that order,
 * each step stopping with a toast and often an "install_failed" event when it cannot go on. The
 * only persisted state is the last-check timestamp in private shared preferences, which throttles
 * automatic checks. Telemetry goes through sendEvent as separate fire-and-forget coroutines, so a
 * failed report never blocks the update flow.
 */
package com.example.shum1lov

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.example.shum1lov.data.MobileReleaseEventRequest
import com.example.shum1lov.data.MobileReleaseInfo
import com.example.shum1lov.data.ShumLineApi
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppUpdateManager {
    private const val PREFS_NAME = "app_update_prefs"
    private const val KEY_LAST_CHECK_AT = "last_check_at"
    /**
     * Six hours, i.e. 21,600,000 ms between unforced checks.
     */
    private const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L
    /**
     * Fifteen minutes; used to backdate the stored check time after a 503 reply.
     */
    private const val RETRY_AFTER_503_MS = 15 * 60 * 1000L
    /**
     * With the one-second poll below, the download is queried up to about 600 times before giving
     * up.
     */
    private const val DOWNLOAD_STATUS_TIMEOUT_MS = 10 * 60 * 1000L
    private const val DOWNLOAD_STATUS_POLL_INTERVAL_MS = 1000L
    /**
     * Also used as the copy buffer size when writing into an install session.
     */
    private const val HASH_BUFFER_SIZE = 8 * 1024
    /**
     * Both names new downloads and marks which files clearOldUpdateArtifacts may delete.
     */
    private const val UPDATE_APK_PREFIX = "shumline-update-"

    fun checkForUpdates(activity: AppCompatActivity, api: ShumLineApi, force: Boolean = false) {
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastCheckAt = prefs.getLong(KEY_LAST_CHECK_AT, 0L)
        // The stored time defaults to 0, so the first ever call always checks; a forced call
        // ignores the window entirely.
        if (!force && now - lastCheckAt < CHECK_INTERVAL_MS) {
            return
        }
        // Written before the request, so a failed or thrown check still counts as done for six
        // hours, except in the 503 case below.
        prefs.edit().putLong(KEY_LAST_CHECK_AT, now).apply()
        activity.lifecycleScope.launch {
            try {
                val response = api.getLatestMobileRelease("android", "stable")
                if (!response.isSuccessful) {
                    // A 404 means no release is published and is reported like being up to date.
                    if (response.code() == 404) {
                        if (force) {
                            Toast.makeText(activity, R.string.update_not_found, Toast.LENGTH_SHORT).show()
                        }
                        return@launch
                    }
                    if (response.code() == 503) {
                        // Stores now minus 6h plus 15m, so now minus stored reaches the six-hour
                        // interval after 15 minutes; for example, at 12:00 the value becomes 06:15
                        // and the next unforced check is allowed at 12:15.
                        prefs.edit().putLong(KEY_LAST_CHECK_AT, System.currentTimeMillis() - CHECK_INTERVAL_MS + RETRY_AFTER_503_MS).apply()
                        if (force) {
                            Toast.makeText(activity, R.string.update_retry_later, Toast.LENGTH_SHORT).show()
                        }
                        return@launch
                    }
                    if (force) {
                        Toast.makeText(activity, R.string.update_check_failed, Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                // An empty body ends the check silently, even when forced.
                val latest = response.body() ?: return@launch
                // The "check" event is sent for every successful response, before the version
                // comparison.
                sendEvent(activity, api, "check", latest.version_code)
                // An equal version code counts as up to date; only a strictly higher one shows the
                // dialog.
                if (latest.version_code <= BuildConfig.VERSION_CODE) {
                    if (force) {
                        Toast.makeText(activity, R.string.update_not_found, Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }
                showUpdateDialog(activity, api, latest)
            } catch (_: Exception) {
                if (force) {
                    Toast.makeText(activity, R.string.update_check_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun showUpdateDialog(
        activity: AppCompatActivity,
        api: ShumLineApi,
        release: MobileReleaseInfo
    ) {
        // Forced when the release is mandatory or the running build is below min_supported_code;
        // for example, build 40 with minimum 42 is forced, while a null minimum never forces.
        val forceUpdate = release.mandatory || (release.min_supported_code?.let { BuildConfig.VERSION_CODE < it } ?: false)
        val title = release.title?.takeIf { it.isNotBlank() } ?: activity.getString(R.string.update_available_title)
        val body = buildString {
            // Falls back to the numeric version code when version_name is null.
            append(activity.getString(R.string.update_available_message, release.version_name ?: release.version_code.toString()))
            if (!release.notes.isNullOrBlank()) {
                append("\n\n")
                append(release.notes)
            }
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(body)
            .setPositiveButton(R.string.update_action_now) { _, _ ->
                startDownload(activity, api, release)
            }
        // Without a negative button and with cancelling disabled below, a forced dialog can only
        // be left through the update action.
        if (!forceUpdate) {
            builder.setNegativeButton(R.string.action_close, null)
        }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(!forceUpdate)
        dialog.setCancelable(!forceUpdate)
        // Styling runs in the show listener because the dialog's buttons exist only once it is
        // shown.
        dialog.setOnShowListener {
            if (forceUpdate) {
                UiDialogStyler.applyPrimaryOnly(dialog)
            } else {
                UiDialogStyler.applyOkCancel(dialog)
            }
        }
        dialog.show()
    }

    private fun startDownload(
        activity: AppCompatActivity,
        api: ShumLineApi,
        release: MobileReleaseInfo
    ) {
        // A missing or unusable URL fails before anything is enqueued.
        val normalizedUri = normalizeDownloadUri(activity, release.apk_url)
        if (normalizedUri == null) {
            sendEvent(activity, api, "install_failed", release.version_code)
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // Older update APKs are removed before the new download so they do not pile up in the
        // app's downloads folder.
        clearOldUpdateArtifacts(activity)
        // The timestamp keeps each attempt's name unique, e.g. "shumline-update-57-<millis>.apk"
        // for version 57.
        val fileName = "$UPDATE_APK_PREFIX${release.version_code}-${System.currentTimeMillis()}.apk"
        val request = DownloadManager.Request(normalizedUri)
            .setTitle(activity.getString(R.string.update_download_title))
            .setDescription(activity.getString(R.string.update_downloading))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName)
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val downloadId = dm.enqueue(request)
        sendEvent(activity, api, "download_start", release.version_code)
        Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_SHORT).show()
        // The loop runs in the activity's lifecycle scope, so polling stops if the activity is
        // destroyed.
        activity.lifecycleScope.launch {
            val deadline = System.currentTimeMillis() + DOWNLOAD_STATUS_TIMEOUT_MS
            while (System.currentTimeMillis() < deadline) {
                val query = DownloadManager.Query().setFilterById(downloadId)
                // Only terminal statuses map to a value; pending, running or paused downloads, and
                // a row that no longer exists, give null and the loop keeps polling until the
                // deadline.
                val status = dm.query(query)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val raw = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        if (raw == DownloadManager.STATUS_SUCCESSFUL || raw == DownloadManager.STATUS_FAILED) raw else null
                    } else null
                }
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    handleDownloadCompleted(activity, api, dm, downloadId, release, fileName)
                    return@launch
                }
                if (status == DownloadManager.STATUS_FAILED) {
                    sendEvent(activity, api, "install_failed", release.version_code)
                    Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                delay(DOWNLOAD_STATUS_POLL_INTERVAL_MS)
            }
            // Reached only when the ten-minute deadline passes without a terminal status.
            sendEvent(activity, api, "install_failed", release.version_code)
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun normalizeDownloadUri(context: Context, rawUrl: String?): Uri? {
        val value = rawUrl?.trim().orEmpty()
        if (value.isBlank()) return null
        val parsed = Uri.parse(value)
        val scheme = parsed.scheme?.lowercase(Locale.ROOT)
        if (scheme == "https" || scheme == "http") {
            return parsed
        }
        val normalized = when {
            value.startsWith("//") -> Uri.parse("https:$value")
            value.startsWith("/") -> Uri.parse(ServerConfig.apiBaseUrl(context) + value)
            else -> Uri.parse("${ServerConfig.apiBaseUrl(context)}/$value")
        }
        val normalizedScheme = normalized.scheme?.lowercase(Locale.ROOT)
        // Rejects the result when the configured base URL itself does not give an http or https
        // scheme.
        if (normalizedScheme != "https" && normalizedScheme != "http") {
            return null
        }
        return normalized
    }

    private suspend fun handleDownloadCompleted(
        activity: AppCompatActivity,
        api: ShumLineApi,
        dm: DownloadManager,
        downloadId: Long,
        release: MobileReleaseInfo,
        fileName: String
    ) {
        // Re-reads the status so that a download removed between the poll and this call is treated
        // as failed.
        val downloadStatus = dm.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else null
        }
        if (downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
            sendEvent(activity, api, "install_failed", release.version_code)
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_SHORT).show()
            return
        }
        sendEvent(activity, api, "download_success", release.version_code)
        // When DownloadManager gives no URI, the file is looked up at the known destination and
        // exposed through the app's FileProvider authority.
        val apkUri = dm.getUriForDownloadedFile(downloadId) ?: run {
            val localFile = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
            if (!localFile.exists()) {
                Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_SHORT).show()
                return
            }
            FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", localFile)
        }
        val expectedHash = release.apk_sha256
        // The hash is checked only when the release provides one, and the file is read on the IO
        // dispatcher to keep the main thread free.
        if (!expectedHash.isNullOrBlank() && !withContext(Dispatchers.IO) { verifySha256(activity, apkUri, expectedHash) }) {
            sendEvent(activity, api, "install_failed", release.version_code)
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_SHORT).show()
            return
        }
        openInstaller(activity, api, apkUri, release)
    }

    /**
     * Streams the content in 8 KB chunks into a SHA-256 digest; an unopenable stream or any
     * exception yields false.
     */
    private fun verifySha256(context: Context, uri: Uri, expectedHashHex: String): Boolean {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val buffer = ByteArray(HASH_BUFFER_SIZE)
                while (true) {
                    val read = stream.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            } ?: return false
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a
            // 64-character string.
            val actual = digest.digest().joinToString(separator = "") { "%02x".format(it) }
            // Comparison ignores case, so an uppercase expected hash also matches.
            actual.equals(expectedHashHex.lowercase(Locale.ROOT), ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    private suspend fun openInstaller(
        activity: AppCompatActivity,
        api: ShumLineApi,
        apkUri: Uri,
        release: MobileReleaseInfo
    ) {
        // On Android 8.0 and later, without permission to install packages, the settings screen is
        // opened and this attempt ends as failed; the user must start the update again after
        // granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${activity.packageName}")
            }
            activity.startActivity(settings)
            sendEvent(activity, api, "install_failed", release.version_code)
            Toast.makeText(activity, R.string.update_unknown_sources_required, Toast.LENGTH_LONG).show()
            return
        }

        // Any exception from the session install falls through to the ACTION_VIEW intent below;
        // both paths report "install_intent_opened".
        val installed = try {
            withContext(Dispatchers.IO) { installWithPackageInstaller(activity, apkUri) }
            sendEvent(activity, api, "install_intent_opened", release.version_code)
            true
        } catch (_: Exception) {
            false
        }

        if (installed) return

        try {
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(installIntent)
            sendEvent(activity, api, "install_intent_opened", release.version_code)
        } catch (_: Exception) {
            sendEvent(activity, api, "install_failed", release.version_code)
            Toast.makeText(activity, R.string.update_install_open_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes the APK into a full-install session and commits it; the outcome arrives later through
     * the pending intent from AppUpdateInstallReceiver, not from this call.
     */
    private fun installWithPackageInstaller(context: Context, apkUri: Uri) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            val inputStream = context.contentResolver.openInputStream(apkUri)
                ?: throw IllegalStateException("apk input stream unavailable")
            inputStream.use { input ->
                session.openWrite("app-update.apk", 0, -1).use { output ->
                    copyToSession(input, output)
                    // Forces the written bytes to storage before the output is closed and the
                    // session committed.
                    session.fsync(output)
                }
            }
            val statusIntent = AppUpdateInstallReceiver.createPendingIntent(context)
            session.commit(statusIntent.intentSender)
        }
    }

    private fun copyToSession(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(HASH_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            // A read of 0 or less ends the copy, as in verifySha256.
            if (read <= 0) break
            output.write(buffer, 0, read)
        }
        output.flush()
    }

    private fun clearOldUpdateArtifacts(context: Context) {
        runCatching {
            // Because runCatching is inline, this return leaves the whole function when external
            // storage is unavailable.
            val downloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return
            downloadsDir.listFiles()
                ?.filter { it.isFile && it.name.startsWith(UPDATE_APK_PREFIX, ignoreCase = true) && it.name.endsWith(".apk", ignoreCase = true) }
                ?.forEach { file ->
                    runCatching { file.delete() }
                }
        }
    }

    /**
     * Launches a separate coroutine per event carrying the event name, platform, release version
     * and installed version; failures are swallowed.
     */
    private fun sendEvent(activity: AppCompatActivity, api: ShumLineApi, event: String, releaseVersionCode: Int) {
        activity.lifecycleScope.launch {
            try {
                api.postMobileReleaseEvent(
                    MobileReleaseEventRequest(event, "android", releaseVersionCode, BuildConfig.VERSION_CODE, null)
                )
            } catch (_: Exception) {
                // Ignore telemetry failures.
            }
        }
    }
}
