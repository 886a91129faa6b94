/*
 * Exercises LoginActivity's local field checks and its server profile dialog under Robolectric.
 * Validation results are read from the latest toast. The register dialog's three fields are found
 * by walking its view tree in order. chooseProfile clicks an item in the server list dialog,
 * confirms with the positive button and idles the main looper, so the profile switch has finished
 * before anything is asserted.
 */
package com.example.shum1lov

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.example.shum1lov.data.AuthManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun loginWithEmptyFieldsShowsToast() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Only the username is filled, so the empty password leads to login_fill_credentials.
        activity.findViewById<EditText>(R.id.etUsername).setText("anna")
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        assertEquals(app.getString(R.string.login_fill_credentials), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registerDialogChecksFieldsAndPasswords() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnRegister).performClick()
        // Idling runs any posted work before the dialog is fetched as the latest one.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The EditTexts are taken in tree order as username, password and repeat; reordering the
        // dialog layout would swap them here.
        val (username, password, repeat) = editTexts(dialog.window!!.decorView)
        val register = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

        username.setText("anna")
        register.performClick()
        assertEquals(app.getString(R.string.register_fill_all_fields), ShadowToast.getTextOfLatestToast())

        password.setText("secret1")
        repeat.setText("secret2")
        register.performClick()
        assertEquals(app.getString(R.string.register_passwords_do_not_match), ShadowToast.getTextOfLatestToast())
        // The dialog is still showing after failed validation, so the positive button does not
        // close it on its own.
        assertEquals(true, dialog.isShowing)
    }

    @Test
    fun serverDialogSwitchesProfile() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        chooseProfile(activity, 1)
        // Index 1 selects HOME, which has no token yet, so the toast asks for a new login and the
        // button shows the HOME title.
        assertEquals(ServerConfig.Profile.HOME, ServerConfig.getActiveProfile(app))
        assertEquals(
            app.getString(R.string.server_switched_restart_login, ServerConfig.Profile.HOME.title),
            ShadowToast.getTextOfLatestToast()
        )
        assertEquals(
            app.getString(R.string.server_current, ServerConfig.Profile.HOME.title),
            activity.findViewById<Button>(R.id.btnServerSelectLogin).text.toString()
        )
    }

    @Test
    fun serverDialogOpensContactsForLoggedInProfile() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A token saved while HOME is active belongs to HOME; switching back to GERMANY first
        // makes picking HOME a switch to a logged-in profile, which opens ContactsActivity.
        ServerConfig.setActiveProfile(app, ServerConfig.Profile.HOME)
        AuthManager(app).saveToken("home-token")
        ServerConfig.setActiveProfile(app, ServerConfig.Profile.GERMANY)

        chooseProfile(activity, 1)
        assertEquals(ContactsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    private fun chooseProfile(activity: LoginActivity, index: Int) {
        activity.findViewById<Button>(R.id.btnServerSelectLogin).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // performItemClick is given a null view and relies on the position alone to select the
        // item.
        dialog.listView.performItemClick(null, index, index.toLong())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Collects EditTexts depth-first in child order, looking inside every nested ViewGroup.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
