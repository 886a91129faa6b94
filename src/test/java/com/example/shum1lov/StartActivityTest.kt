/*
 * Checks StartActivity's two room buttons. Each first asks for a room name through a toast. Once a
 * name is set, the guest path and the owner path, after its token dialog, both end on the message
 * that web calls are disabled.
 */
package com.example.shum1lov

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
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
class StartActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built for each test, since JUnit makes a new instance per test method, so every test starts
     * from an empty form.
     */
    private val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()

    @Test
    fun guestJoinChecksRoomAndShowsWebCallDisabled() {
        activity.findViewById<Button>(R.id.btnJoinAsGuest).performClick()
        // With no room name the toast appears at once, with no looper idling needed.
        assertEquals(app.getString(R.string.start_enter_room_name), ShadowToast.getTextOfLatestToast())

        activity.findViewById<EditText>(R.id.etRoomName).setText("team")
        activity.findViewById<Button>(R.id.btnJoinAsGuest).performClick()
        assertEquals(app.getString(R.string.legacy_web_call_disabled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun ownerJoinChecksRoomThenAsksForToken() {
        activity.findViewById<Button>(R.id.btnJoinAsOwner).performClick()
        assertEquals(app.getString(R.string.start_enter_room_name_first), ShadowToast.getTextOfLatestToast())

        activity.findViewById<EditText>(R.id.etRoomName).setText("team")
        activity.findViewById<Button>(R.id.btnJoinAsOwner).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Finds the token dialog's first EditText depth-first; the test fails if there is none.
        findTokenInput(dialog.window!!.decorView)!!.setText("jwt")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the positive button posted, before the toast is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.legacy_web_call_disabled), ShadowToast.getTextOfLatestToast())
    }

    private fun findTokenInput(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findTokenInput(view.getChildAt(it)) }
        else -> null
    }
}
