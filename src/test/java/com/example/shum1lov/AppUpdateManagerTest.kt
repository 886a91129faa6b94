/*
 * Robolectric tests of AppUpdateManager.checkForUpdates against a stub release server, driven from
 * a LoginActivity with forced checks. They cover the toast shown when no newer release exists or
 * the server fails, the dialog for optional and mandatory releases, and the download-and-install
 * path. Helpers wait either for a fresh toast or for a newly shown dialog. download() accepts the
 * dialog and plays the DownloadManager's part itself. The tests then inspect installer sessions,
 * broadcasts and the release events the app reports back to the server.
 */
package com.example.shum1lov

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.ShumLineApi
import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.Release

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {

    @get:Rule val stub = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    /**
     * The bytes served as the APK; the right-hash test depends on the release's advertised hash
     * matching them.
     */
    private val apk = "shumline 0.1.31".toByteArray()
    /**
     * Set by the stream supplier in download() when the APK is opened on the main looper's thread;
     * it stays true once set.
     */
    private var apkReadOnMainThread = false

    @Test
    fun checkWithoutNewerReleaseSaysNotFoundAndBusyServerRetryLater() {
        assertToastAfterCheck(R.string.update_not_found) // the served release is the installed 41
        // Even with no releases at all, the result is the same not-found toast.
        stub.server.releases.clear()
        assertToastAfterCheck(R.string.update_not_found)
        // A 503 from the releases endpoint is reported as retry-later, not as not-found.
        stub.server.releasesFaultCode = 503
        assertToastAfterCheck(R.string.update_retry_later)
    }

    @Test
    fun newerReleaseShowsItsDialogMandatoryOrNot() {
        // Version code 42 beats the installed 41, so a dialog appears; its message is the
        // formatted version, a blank line, then the notes.
        stub.server.releases += Release(version_code = 42, version_name = "0.1.31", notes = "Исправления")
        val optional = checkAndAwaitDialog()
        assertEquals(app.getString(R.string.update_available_title), optional.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(
            app.getString(R.string.update_available_message, "0.1.31") + "\n\nИсправления",
            optional.findViewById<TextView>(android.R.id.message)!!.text.toString()
        )
        // An optional update keeps its negative button visible and lets the dialog be cancelled.
        assertEquals(View.VISIBLE, optional.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertTrue(shadowOf(optional).isCancelable)

        // min_supported_code 43 is above the installed 41, so this release is mandatory: it shows
        // its own title, hides the negative button and cannot be cancelled.
        stub.server.releases += Release(version_code = 43, min_supported_code = 43, title = "Важное обновление")
        val mandatory = checkAndAwaitDialog()
        assertEquals("Важное обновление", mandatory.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(View.GONE, mandatory.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(mandatory).isCancelable)
    }

    @Test
    fun downloadWithRightHashCommitsInstallerSession() {
        stub.server.releases += Release(version_code = 42, apkBytes = apk)
        // Lets the app request package installs; the next test turns this off to reach the
        // settings path instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        download()
        // The committed session shows up as a broadcast to its status receiver.
        await { shadowOf(app).broadcastIntents.isNotEmpty() }

        // Exactly one installer session exists after the commit.
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        assertFalse(apkReadOnMainThread) // hashing and copying the APK keep off the UI thread
        // The shadow's commit sends the session's status receiver without the status extras that
        // the system adds; the system's answer for an app installer, user confirmation, is sent here.
        val status = shadowOf(app).broadcastIntents.single()
        assertEquals(AppUpdateInstallReceiver::class.java.name, status.component?.className)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        app.sendBroadcast(Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
        // Waiting on the count avoids racing the events posted in the background; the set
        // comparison below then ignores their order.
        await { stub.server.releaseEvents.size == 4 }
        assertEquals(setOf("check", "download_start", "download_success", "install_intent_opened"), events())
    }

    @Test
    fun downloadWithWrongHashOrInstallsNotAllowedFails() {
        // With an advertised hash that differs from the APK's, the download ends with the failure
        // toast and an install_failed event, and no installer session is opened.
        stub.server.releases += Release(version_code = 42, apkBytes = apk, apk_sha256 = "0".repeat(64))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        download()
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_download_failed) }
        await { "install_failed" in events() }
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())

        // A newer version 43 makes the next check show a dialog again; with installs disallowed,
        // the app opens the unknown-sources settings screen instead of a session.
        stub.server.releases += Release(version_code = 43, apkBytes = apk)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        download()
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_unknown_sources_required) }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    /**
     * Each check builds a new API client from an AuthManager on the activity.
     */
    private fun check() = AppUpdateManager.checkForUpdates(activity, ShumLineApi.create(AuthManager(activity)), force = true)

    private fun assertToastAfterCheck(message: Int) {
        // Cleared first, so a toast with the same text from an earlier check cannot satisfy the
        // wait.
        ShadowToast.reset()
        check()
        await { ShadowToast.getTextOfLatestToast() == app.getString(message) }
    }

    private fun checkAndAwaitDialog(): AlertDialog {
        val before = ShadowDialog.getLatestDialog()
        check()
        // A dialog counts only if it is a different object from the one seen before the check and
        // is showing, so an earlier update dialog is never returned twice.
        await { ShadowDialog.getLatestDialog().let { it !== before && it?.isShowing == true } }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Event names as a set; duplicates and order are dropped.
     */
    private fun events() = stub.server.releaseEvents.map { it.get("event").asString }.toSet()

    /**
     * Accepts the update dialog, then does the system's part of the download: fetches the APK from the
     * request's URL into its destination file, marks the download successful and serves the
     * downloaded file's content URI, as the downloads provider would.
     */
    private fun download() {
        checkAndAwaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the click's effects, which include enqueueing the download request read
        // below.
        shadowOf(Looper.getMainLooper()).idle()
        val dm = app.getSystemService(DownloadManager::class.java)
        val id = shadowOf(dm).requestCount - 1L // the shadow numbers downloads from 0
        val request = shadowOf(shadowOf(dm).getRequest(id))
        // The destination file the app chose; the test writes the fetched APK there.
        val file = File(request.destination.path!!)
        // Fetches the APK from the stub server over HTTP, as the system downloader would.
        OkHttpClient().newCall(Request.Builder().url(request.uri.toString()).build()).execute().use { file.writeBytes(it.body!!.bytes()) }
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // Serves the file for the download's content URI, and records whether it is opened on the
        // main thread.
        shadowOf(app.contentResolver).registerInputStreamSupplier(dm.getUriForDownloadedFile(id)) {
            apkReadOnMainThread = apkReadOnMainThread || Looper.myLooper() == Looper.getMainLooper()
            file.inputStream()
        }
        // Advances the main looper by one second so pending work after the completed download can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
