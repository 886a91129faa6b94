/*
 * Tests OutgoingCallActivity against a StubServer managed by StubServerRule. anna is logged in,
 * bob and carl are registered, and anna and carl are each friends with bob. Each test starts a
 * call through the API as anna and opens the activity with that call's id and ws_token. It then
 * answers as bob, lets the call time out, or cancels. On accept the activity should go on to
 * NativeCallActivity; otherwise it shows a status text and toast and finishes. open waits until
 * the state label no longer reads outgoing_calling before returning the activity.
 */
package com.example.shum1lov

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.example.shum1lov.data.InitiateCallRequest
import com.example.shum1lov.data.RespondCallRequest
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OutgoingCallActivityTest {

    /**
     * The rule provides the server and the login; apiAs gives an API client that acts as the named
     * user.
     */
    @get:Rule val stub = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()
    private val ids = HashMap<String, Int>()

    @Before
    fun users() {
        ids["anna"] = stub.login("anna")
        listOf("bob", "carl").forEach { ids[it] = stub.server.registerUser(it) }
        stub.server.makeFriends("anna", "bob")
        // carl is made bob's friend so that carl's call can leave bob busy in the busy case.
        stub.server.makeFriends("carl", "bob")
    }

    @Test
    fun acceptedCallOpensCallScreen() {
        val (callId, wsToken) = call("anna", "bob")
        val activity = open(callId, wsToken)
        runBlocking { stub.apiAs("bob").respondCall(callId, RespondCallRequest("accept")) }
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity can still read
        // it below.
        await { shadowOf(activity).peekNextStartedActivity() != null }

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(NativeCallActivity::class.java.name, next.component?.className)
        assertEquals(callId, next.getIntExtra("CALL_ID", -1))
        assertEquals(listOf(wsToken, "bob"), listOf(next.getStringExtra("WS_TOKEN"), next.getStringExtra("PEER_NAME")))
        // The CALL_START_VIDEO value passed in as true must reach the call screen, together with
        // IS_CALLER.
        assertTrue(next.getBooleanExtra("IS_CALLER", false) && next.getBooleanExtra("CALL_START_VIDEO", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun declinedTimeoutAndBusyFinishWithTheirMessage() {
        val (declinedId, declinedToken) = call("anna", "bob")
        val declined = open(declinedId, declinedToken)
        runBlocking { stub.apiAs("bob").respondCall(declinedId, RespondCallRequest("decline")) }
        assertFinishesWith(declined, R.string.outgoing_call_declined)

        // A 300 ms ring timeout lets this call end unanswered; it is set back to 45 000 ms before
        // the busy case, so carl's call keeps ringing.
        stub.server.ringTimeoutMillis = 300
        val (timeoutId, timeoutToken) = call("anna", "bob")
        assertFinishesWith(open(timeoutId, timeoutToken), R.string.outgoing_no_answer)

        stub.server.ringTimeoutMillis = 45_000
        // carl's call to bob is left ringing, so anna's next call to bob finds him busy.
        call("carl", "bob")
        val (busyId, busyToken) = call("anna", "bob")
        assertFinishesWith(open(busyId, busyToken), R.string.outgoing_user_busy)
    }

    @Test
    fun cancelEndsCallAtServer() {
        val (callId, wsToken) = call("anna", "bob")
        val activity = open(callId, wsToken)
        activity.findViewById<Button>(R.id.btnCancelCall).performClick()
        await { activity.isFinishing }

        // single throws unless exactly one call has this id; after cancel its status must be ended
        // with hangup as the reason.
        val ended = stub.server.calls().single { it.id == callId }
        assertEquals(listOf("ended", "hangup"), listOf(ended.status, ended.endedReason))
    }

    @Test
    fun acceptedStatusAfterCancelOpensNoCallScreen() {
        val (callId, wsToken) = call("anna", "bob")
        val activity = open(callId, wsToken)
        runBlocking { stub.apiAs("bob").respondCall(callId, RespondCallRequest("accept")) }
        // The socket's "accepted" waits on the main thread while the user cancels.
        repeat(500) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) }
        activity.findViewById<Button>(R.id.btnCancelCall).performClick()
        await { activity.isFinishing }
        // Cancel must win: no activity is started even though the accepted status reached the
        // screen.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun missingCallIdFinishesWithToast() {
        // Built without an intent, so there is no CALL_ID extra.
        val activity = Robolectric.buildActivity(OutgoingCallActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.outgoing_invalid_session), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    /** Starts a call at the stand-in as the chat screen does; returns its id and ws_token. */
    private fun call(caller: String, callee: String): Pair<Int, String> =
        runBlocking { stub.apiAs(caller).initiateCall(InitiateCallRequest(ids.getValue(callee))) }.let { it.call_id to it.ws_token!! }

    private fun open(callId: Int, wsToken: String): OutgoingCallActivity {
        // Every opened call uses bob as CALLEE_NAME, including the busy and timeout cases.
        val intent = Intent(app, OutgoingCallActivity::class.java)
            .putExtra("CALL_ID", callId).putExtra("WS_TOKEN", wsToken)
            .putExtra("CALLEE_NAME", "bob").putExtra("CALL_START_VIDEO", true)
        val activity = Robolectric.buildActivity(OutgoingCallActivity::class.java, intent).setup().get()
        val state = activity.findViewById<TextView>(R.id.tvCallState)
        await { state.text != app.getString(R.string.outgoing_calling) }
        return activity
    }

    private fun assertFinishesWith(activity: OutgoingCallActivity, message: Int) {
        await { ShadowToast.getTextOfLatestToast() == app.getString(message) }
        assertEquals(app.getString(message), activity.findViewById<TextView>(R.id.tvCallState).text.toString())
        // A further second of main looper time lets a delayed finish run before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)
    }
}
