/*
 * End-to-end Robolectric tests of the calling screens, with two users of one StubServer inside a
 * single process. setUp registers anna and boris as friends and logs each in under a different
 * ServerConfig profile; system properties point both profiles at the same server. Tests switch the
 * active profile to stand in for each phone. Calls start from the chat's call button, from the
 * contacts screen's polling or straight through the API. The tests then follow the chain of
 * started Intents into the outgoing, incoming and NativeCallActivity screens. The server and
 * WebRTC run on their own threads, so every expectation goes through waitFor.
 */
package com.example.shum1lov

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.CallResponse
import com.example.shum1lov.data.DirectChatRequest
import com.example.shum1lov.data.InitiateCallRequest
import com.example.shum1lov.data.RespondCallRequest
import com.example.shum1lov.data.ShumLineApi
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/**
 * Two users in one process: anna is logged in on the germany profile, boris on home, both profiles
 * pointing at the same server stand-in; home (boris's) is the active profile unless a test says
 * otherwise.
 */
@RunWith(RobolectricTestRunner::class)
class CallsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A single server for both users; started in setUp and shut down in tearDown.
     */
    private val server = StubServer()
    /**
     * Shared by both users; the credentials it holds for each follow the profile that was active
     * when logIn saved them.
     */
    private val auth = AuthManager(app)
    /**
     * User ids by name, filled in setUp; getValue throws for any name never registered.
     */
    private val ids = mutableMapOf<String, Int>()

    @Before
    fun setUp() {
        val baseUrl = server.start()
        // Both profile URLs are overridden through system properties; tearDown clears them so they
        // do not leak into later tests.
        System.setProperty("shumline.server.germany", baseUrl)
        System.setProperty("shumline.server.home", baseUrl)
        ids["anna"] = server.registerUser("anna")
        ids["boris"] = server.registerUser("boris")
        // Calls to a non-friend are refused, so the two are made friends first.
        server.makeFriends("anna", "boris")
        logIn(ServerConfig.Profile.GERMANY, "anna")
        // Home is logged in last, which leaves it as the active profile.
        logIn(ServerConfig.Profile.HOME, "boris")
        // Microphone and camera are granted up front; the denial test revokes them itself.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("shumline.server.germany")
        System.clearProperty("shumline.server.home")
    }

    @Test
    fun annaCallsBorisFromTheirChatBorisAcceptsThenHangsUp() {
        // Anna's phone: the call button of her chat with boris.
        ServerConfig.setActiveProfile(app, ServerConfig.Profile.GERMANY)
        // Created through anna's germany client, so the chat's peer is boris.
        val chat = runBlocking { api(ServerConfig.Profile.GERMANY).createDirectChat(DirectChatRequest(ids.getValue("boris"))) }
        val chatIntent = Intent(app, ChatActivity::class.java)
            .putExtra("chat_id", chat.id)
            .putExtra("peer_name", "boris")
            .putExtra("chat_type", "direct")
            .putExtra("peer_id", ids.getValue("boris"))
        val chatScreen = Robolectric.buildActivity(ChatActivity::class.java, chatIntent).setup().get()
        chatScreen.findViewById<View>(R.id.btnAudioCall).performClick()
        // Robolectric only records the chat's started Intent, so the test builds the outgoing
        // screen from it.
        val outgoing = Robolectric.buildActivity(OutgoingCallActivity::class.java, nextStarted(chatScreen)).setup().get()

        // Boris's phone: his contacts screen finds the ringing call, once.
        ServerConfig.setActiveProfile(app, ServerConfig.Profile.HOME)
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        // The contacts screen's poll finds the ringing call and starts the incoming screen.
        val incoming = Robolectric.buildActivity(IncomingCallActivity::class.java, nextStarted(contacts)).setup().get()
        // Twenty rounds of 400 ms looper time, 8 s in all, each with 20 ms real sleep for the
        // server thread; no second incoming screen may appear.
        repeat(20) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) } // two more polls
        assertEquals(null, shadowOf(contacts).nextStartedActivity)
        assertEquals("anna", incoming.text(R.id.tvCallerName))
        // The initial is the first letter of the caller's name, upper-cased: anna gives A.
        assertEquals("A", incoming.text(R.id.tvCallerInitial))
        // The call is on the active profile, so the switch-server button stays hidden.
        assertEquals(View.GONE, incoming.findViewById<View>(R.id.btnSwitchCallServer).visibility)

        incoming.findViewById<View>(R.id.btnAccept).performClick()
        // Robolectric keeps one queue of started screens, so the two in-call screens may come in either order.
        val started = listOf(nextStarted(incoming), nextStarted(outgoing))
        // Boris's intent carries IS_CALLER false; because the default is true, an intent without
        // the extra counts as the caller's.
        val borisIntent = started.single { !it.getBooleanExtra("IS_CALLER", true) }
        assertTrue(incoming.isFinishing)
        // Anna's intent is the other of the two, picked by identity.
        val anna = Robolectric.buildActivity(NativeCallActivity::class.java, started.single { it !== borisIntent }).setup().get()
        val boris = Robolectric.buildActivity(NativeCallActivity::class.java, borisIntent).setup().get()
        assertEquals("boris", anna.text(R.id.tvNativePeerName))
        assertEquals("anna", boris.text(R.id.tvNativePeerName))

        // Offer, answer and candidates cross the server; both sides connect and report it.
        waitFor("both connected") { anna.state() == R.string.call_connected && boris.state() == R.string.call_connected }
        // The server's record of the call must also reach active, not just the screens.
        waitFor("call active") { server.calls().single().status == "active" }

        anna.findViewById<View>(R.id.btnSpeaker).performClick()
        // The speaker button turns the AudioManager speakerphone on, and the button's description
        // then offers turning it off.
        assertTrue(app.getSystemService(AudioManager::class.java).isSpeakerphoneOn)
        assertEquals(app.getString(R.string.call_speaker_off), anna.findViewById<View>(R.id.btnSpeaker).contentDescription)

        // Anna's video track goes to boris through a new offer.
        anna.findViewById<View>(R.id.btnVideo).performClick()
        assertEquals(View.VISIBLE, anna.findViewById<View>(R.id.localVideoView).visibility)
        // Boris's remote view changes only after the renegotiation crosses the server, so this is
        // awaited, not asserted at once.
        waitFor("boris sees anna's video") { boris.findViewById<View>(R.id.remoteVideoView).visibility == View.VISIBLE }
        anna.findViewById<View>(R.id.btnVideo).performClick()
        assertEquals(View.GONE, anna.findViewById<View>(R.id.localVideoView).visibility)
        waitFor("anna's video gone at boris") { boris.findViewById<View>(R.id.remoteVideoView).visibility == View.GONE }

        boris.findViewById<View>(R.id.btnNativeHangup).performClick()
        // A hang-up on one side closes both screens, and the server records the call as ended.
        waitFor("both screens closed") { boris.isFinishing && anna.isFinishing }
        assertEquals("ended", server.calls().single().status)
    }

    @Test
    fun declineEndsCallersScreenWithItsMessage() {
        val outgoing = startOutgoingCall()
        // The incoming screen is built straight from an intent, not through the contacts screen's
        // polling.
        val incoming = Robolectric.buildActivity(IncomingCallActivity::class.java, incomingIntent(outgoing.callId)).setup().get()
        incoming.findViewById<View>(R.id.btnDecline).performClick()

        waitFor("incoming closed") { incoming.isFinishing }
        val declined = app.getString(R.string.outgoing_call_declined)
        // The caller's state text shows the decline message before its screen closes, and the same
        // text also appears as a toast.
        waitFor("caller told") { outgoing.activity.text(R.id.tvCallState) == declined }
        assertEquals(declined, ShadowToast.getTextOfLatestToast())
        waitFor("outgoing closed") { outgoing.activity.isFinishing }
        // Declining starts no call screen.
        assertEquals(null, shadowOf(incoming).nextStartedActivity)
    }

    @Test
    fun callerHangupClosesIncomingScreenAndLateAnswerSaysEnded() {
        val outgoing = startOutgoingCall()
        val incoming = Robolectric.buildActivity(IncomingCallActivity::class.java, incomingIntent(outgoing.callId)).setup().get()
        // Anna cancels before boris answers.
        outgoing.activity.findViewById<View>(R.id.btnCancelCall).performClick()
        waitFor("incoming closed by call.ended") { incoming.isFinishing }

        // A screen for the other profile has no socket on that server, so it learns the call ended
        // only when answering it.
        ServerConfig.setActiveProfile(app, ServerConfig.Profile.GERMANY)
        val late = Robolectric.buildActivity(IncomingCallActivity::class.java, incomingIntent(outgoing.callId)).setup().get()
        // On a profile other than the call's, accepting goes through the switch-server button.
        late.findViewById<View>(R.id.btnSwitchCallServer).performClick()
        waitFor("late accept refused") { late.isFinishing }
        assertEquals(app.getString(R.string.outgoing_call_ended), ShadowToast.getTextOfLatestToast())
        // A refused late answer starts no call screen.
        assertEquals(null, shadowOf(late).nextStartedActivity)
    }

    @Test
    fun callThroughTheOtherProfileSwitchesServerAndAccepts() {
        // Anna initiates through germany; boris's account lives on home.
        initiateCall()
        // Home (boris's) is not the active profile; the contacts screen polls it as well.
        ServerConfig.setActiveProfile(app, ServerConfig.Profile.GERMANY)
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        val incoming = Robolectric.buildActivity(IncomingCallActivity::class.java, nextStarted(contacts)).setup().get()
        // The call belongs to a profile that is not active, so accept is hidden and the hint with
        // the switch button is shown.
        assertEquals(View.VISIBLE, incoming.findViewById<View>(R.id.tvCallServerHint).visibility)
        assertEquals(View.GONE, incoming.findViewById<View>(R.id.btnAccept).visibility)

        incoming.findViewById<View>(R.id.btnSwitchCallServer).performClick()
        val native = nextStarted(incoming)
        // Switching makes home active and accepts the call on the server before the call screen
        // starts.
        assertEquals(ServerConfig.Profile.HOME, ServerConfig.getActiveProfile(app))
        assertEquals(NativeCallActivity::class.java.name, native.component?.className)
        assertEquals("accepted", server.calls().single().status)
    }

    @Test
    fun videoTurnedOnBeforeTheFirstOfferWaitsForItAndPeerLossShowsReconnecting() {
        // Accepted through the API, so no incoming screen is involved; anna uses the call's
        // ws_token and boris the one from his answer.
        val (call, answer) = acceptCallByApi()
        // The controller is kept, not just the activity, so the screen can later be destroyed
        // without a hang-up.
        val borisScreen = Robolectric.buildActivity(NativeCallActivity::class.java, callIntent(call.call_id, answer.ws_token, "anna", false)).setup()
        // Boris turns video on before anna's first offer has reached him: it is offered after that round.
        borisScreen.get().findViewById<View>(R.id.btnVideo).performClick()
        val anna = callScreen(call.call_id, call.ws_token, "boris", true)
        waitFor("anna sees boris's video") { anna.findViewById<View>(R.id.remoteVideoView).visibility == View.VISIBLE }
        waitFor("both connected") { anna.state() == R.string.call_connected && borisScreen.get().state() == R.string.call_connected }

        // Boris's screen goes away without a hang-up (the app is killed): anna's media drops.
        borisScreen.pause().stop().destroy()
        // Anna's screen stays open and shows reconnecting instead of ending.
        waitFor("anna reconnecting") { anna.state() == R.string.call_reconnecting }
        assertFalse(anna.isFinishing)
    }

    @Test
    fun deniedMicrophoneEndsCallAndDeniedCameraKeepsVideoOff() {
        // The microphone is denied before boris's screen starts; his screen asks for it and the
        // test answers with a denial.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val (call, answer) = acceptCallByApi()
        val boris = callScreen(call.call_id, answer.ws_token, "anna", false)
        denyRequestedPermissions(boris)
        assertEquals(app.getString(R.string.call_permissions_required), ShadowToast.getTextOfLatestToast())
        // Without the microphone, both the screen and the server's call end.
        waitFor("call ended") { boris.isFinishing && server.calls().single().status == "ended" }

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone is allowed again, but the camera is denied for the second call.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val next = acceptCallByApi().first
        val anna = callScreen(next.call_id, next.ws_token, "boris", true)
        // Turning video on triggers the camera request that is then denied.
        anna.findViewById<View>(R.id.btnVideo).performClick()
        denyRequestedPermissions(anna)
        assertEquals(app.getString(R.string.call_permissions_required), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, anna.findViewById<View>(R.id.localVideoView).visibility)
        // A denied camera keeps video off but leaves the audio call running.
        assertFalse(anna.isFinishing)
    }

    // ---- helpers ----

    private class Outgoing(val activity: OutgoingCallActivity, val callId: Int)

    /**
     * The profile is set first so the saved token and user belong to it; the username fills both
     * name arguments of saveUser.
     */
    private fun logIn(profile: ServerConfig.Profile, username: String) {
        ServerConfig.setActiveProfile(app, profile)
        auth.saveToken(server.tokenFor(username))
        auth.saveUser(ids.getValue(username), username, username)
    }

    /**
     * A client bound to the given profile, whatever the active one is.
     */
    private fun api(profile: ServerConfig.Profile) = ShumLineApi.create(auth, profile)

    /** What the chat screen's call button does for anna: initiate the call, then open the outgoing screen. */
    private fun startOutgoingCall(): Outgoing {
        val call = initiateCall()
        // Built by hand with the same extras the chat test reads back from the chat screen's
        // intent.
        val intent = Intent(app, OutgoingCallActivity::class.java)
            .putExtra("CALL_ID", call.call_id)
            .putExtra("WS_TOKEN", call.ws_token)
            .putExtra("CALLEE_NAME", "boris")
        return Outgoing(Robolectric.buildActivity(OutgoingCallActivity::class.java, intent).setup().get(), call.call_id)
    }

    /**
     * Always anna calling boris through germany, blocking until the server answers.
     */
    private fun initiateCall(): CallResponse = runBlocking { api(ServerConfig.Profile.GERMANY).initiateCall(InitiateCallRequest(ids.getValue("boris"))) }

    /**
     * Always marks the call as home's; whether accept or switch-server shows depends on which
     * profile is active when the screen is built.
     */
    private fun incomingIntent(callId: Int) = Intent(app, IncomingCallActivity::class.java)
        .putExtra("CALL_ID", callId)
        .putExtra("CALLER_NAME", "anna")
        .putExtra("CALL_SERVER_PROFILE", ServerConfig.Profile.HOME.value)

    /**
     * wsToken may be null, matching the CallResponse field it is taken from.
     */
    private fun callIntent(callId: Int, wsToken: String?, peer: String, isCaller: Boolean) =
        Intent(app, NativeCallActivity::class.java)
            .putExtra("CALL_ID", callId)
            .putExtra("WS_TOKEN", wsToken)
            .putExtra("PEER_NAME", peer)
            .putExtra("IS_CALLER", isCaller)

    /** Anna's call as initiated, and boris's answer accepting it. */
    private fun acceptCallByApi(): Pair<CallResponse, CallResponse> {
        val call = initiateCall()
        // Boris answers through his home client with "accept"; the returned ws_token is his socket
        // token for the call screen.
        return call to runBlocking { api(ServerConfig.Profile.HOME).respondCall(call.call_id, RespondCallRequest("accept")) }
    }

    private fun callScreen(callId: Int, wsToken: String?, peer: String, isCaller: Boolean): NativeCallActivity =
        Robolectric.buildActivity(NativeCallActivity::class.java, callIntent(callId, wsToken, peer, isCaller)).setup().get()

    /**
     * Replays the activity's last runtime permission request with every permission denied, then
     * idles so the activity's reaction runs before asserts.
     */
    private fun denyRequestedPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Maps the state label back to its string resource; any other text gives null, so waitFor
     * keeps polling.
     */
    private fun NativeCallActivity.state(): Int? =
        listOf(R.string.call_connecting, R.string.call_connected, R.string.call_reconnecting)
            .firstOrNull { getString(it) == text(R.id.tvNativeState) }

    /**
     * Each call takes the next intent off the activity's started queue, so it cannot be read
     * twice.
     */
    private fun nextStarted(activity: Activity): Intent {
        var intent: Intent? = null
        waitFor("a screen started by ${activity.javaClass.simpleName}") {
            intent = shadowOf(activity).nextStartedActivity
            intent != null
        }
        // Set inside the waitFor lambda; waitFor returns only after it is non-null.
        return intent!!
    }

    /** Runs the main looper (and its clock) until the condition holds; the server and WebRTC work on their own threads. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // A five-second wall-clock deadline; each round sleeps 10 ms for the other threads and
        // moves looper time forward by 10 ms.
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            // check throws IllegalStateException naming what was awaited.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }
}
