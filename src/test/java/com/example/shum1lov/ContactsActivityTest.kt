/*
 * Drives ContactsActivity under Robolectric against a local StubServer, covering the header,
 * friend requests, search, chat filters, quick actions, server switching and failed loads. Before
 * each test a fresh server starts, the germany server property is pointed at its URL, and anna,
 * boris and carl are registered with their ids kept. loginAs stores a token and user through
 * AuthManager, and open then builds the activity. Actions by other users go straight to the server
 * through call. Because loading is asynchronous, assertions after clicks wait on a condition with
 * waitUntil. Rows are read from the list's current children.
 */
package com.example.shum1lov

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.shum1lov.data.AuthManager
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class ContactsActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer()
    private lateinit var url: String
    /**
     * Maps each user name to the id the server returned at registration; getValue throws for names
     * never registered, and dave is added only inside one test.
     */
    private val ids = HashMap<String, Int>()

    @Before
    fun startServer() {
        url = server.start()
        // Sends the germany profile to this run's server; stopServer clears the property again, so
        // no test sees another test's URL.
        System.setProperty("shumline.server.germany", url)
        listOf("anna", "boris", "carl").forEach { ids[it] = server.registerUser(it) }
    }

    @After
    fun stopServer() {
        server.shutdown()
        System.clearProperty("shumline.server.germany")
    }

    // ---- jobs ----

    @Test
    fun headerShowsStoredUserOrUnknownTag() {
        loginAs("anna")
        val screen = open().get()
        assertEquals("anna", text(screen, R.id.tvProfileName))
        assertEquals("@anna", text(screen, R.id.tvProfileTag))

        // Saving anna again with a null tag makes the next opened screen fall back to
        // profile_tag_unknown in the header.
        AuthManager(app).saveUser(ids.getValue("anna"), "anna", null)
        assertEquals(app.getString(R.string.profile_tag_unknown), text(open().get(), R.id.tvProfileTag))
    }

    @Test
    fun newUsersBefriendChatAndPartWays() {
        loginAs("anna")
        var screen = open().get()
        search(screen, "bor")
        waitUntil("boris found") { names(screen, R.id.rvSearchResults) == listOf("boris") }
        // Pressing the primary action on a non-friend search row sends a request; the same row
        // then changes its status to outgoing request once the search is run again.
        button(row(screen, R.id.rvSearchResults, 0), R.id.btnPrimaryAction).performClick()
        waitForToast(R.string.friend_request_sent)
        waitUntil("search rerun shows the pending request") {
            text(row(screen, R.id.rvSearchResults, 0), R.id.tvStatus) == app.getString(R.string.status_outgoing_request)
        }
        waitUntil("outgoing request listed") { names(screen, R.id.rvOutgoingRequests) == listOf("boris") }

        // Switching the stored login and opening a new screen plays boris on his own device; the
        // older screen object is not read after this.
        loginAs("boris")
        screen = open().get()
        waitUntil("incoming request listed") { names(screen, R.id.rvIncomingRequests) == listOf("anna") }
        button(row(screen, R.id.rvIncomingRequests, 0), R.id.btnPrimaryAction).performClick()
        waitForToast(R.string.request_accepted)
        waitUntil("anna among friends") { names(screen, R.id.rvFriends) == listOf("anna") }
        // The incoming empty label becoming visible shows that the list was reloaded without
        // anna's accepted request.
        waitUntil("no incoming request left") { screen.findViewById<View>(R.id.tvIncomingEmpty).visibility == View.VISIBLE }

        loginAs("anna")
        screen = open().get()
        waitUntil("boris among friends") { names(screen, R.id.rvFriends) == listOf("boris") }
        // The title is formatted with the number of friends, here 1.
        assertEquals(app.getString(R.string.friends_section_title_count, 1), text(screen, R.id.tvFriendsTitle))
        row(screen, R.id.rvFriends, 0).performClick()
        // waitForStarted takes the intent off the queue, so later navigation checks only see
        // intents started after this one.
        val chat = waitForStarted(screen)
        assertEquals(ChatActivity::class.java.name, chat.component?.className)
        assertEquals("boris", chat.getStringExtra("peer_name"))
        assertEquals("boris", chat.getStringExtra("peer_tag"))
        assertEquals(ids.getValue("boris"), chat.getIntExtra("peer_id", 0))
        assertEquals("direct", chat.getStringExtra("chat_type"))
        assertFalse(chat.getBooleanExtra("is_group", true))
        // The chat id is assigned by the server, so it is only checked to be positive.
        assertTrue(chat.getIntExtra("chat_id", 0) > 0)

        // The overflow button opens a PopupMenu; the remove item is then fired through the
        // ShadowPopupMenu listener rather than by tapping a menu row.
        row(screen, R.id.rvFriends, 0).findViewById<View>(R.id.btnMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_remove_friend))
        assertEquals(app.getString(R.string.friend_remove_confirm_message, "boris"), dialogMessage())
        confirmDialog()
        waitForToast(R.string.friend_removed)
        waitUntil("boris left the list") { names(screen, R.id.rvFriends).isEmpty() }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvFriendsEmpty).visibility)
    }

    @Test
    fun declineAndCancelAskFirst() {
        // Both requests exist before the screen opens: boris asks anna, which is incoming for her,
        // and anna asks carl, which is outgoing.
        call("boris", "/api/friends/requests/", """{"user_id":${ids["anna"]}}""")
        call("anna", "/api/friends/requests/", """{"user_id":${ids["carl"]}}""")
        loginAs("anna")
        val screen = open().get()
        waitUntil("requests listed") {
            names(screen, R.id.rvIncomingRequests) == listOf("boris") && names(screen, R.id.rvOutgoingRequests) == listOf("carl")
        }

        // On an incoming row the secondary button declines, and it asks for confirmation before
        // anything is sent.
        button(row(screen, R.id.rvIncomingRequests, 0), R.id.btnSecondaryAction).performClick()
        assertEquals(app.getString(R.string.request_decline_confirm_message, "boris"), dialogMessage())
        confirmDialog()
        waitForToast(R.string.request_declined)
        waitUntil("incoming empty") { screen.findViewById<View>(R.id.tvIncomingEmpty).visibility == View.VISIBLE }

        // On an outgoing row the primary button is cancel, so its label is checked before
        // clicking.
        val cancel = button(row(screen, R.id.rvOutgoingRequests, 0), R.id.btnPrimaryAction)
        assertEquals(app.getString(R.string.action_cancel_request), cancel.text.toString())
        cancel.performClick()
        assertEquals(app.getString(R.string.request_cancel_confirm_message, "carl"), dialogMessage())
        confirmDialog()
        waitForToast(R.string.request_cancelled)
        waitUntil("outgoing empty") { names(screen, R.id.rvOutgoingRequests).isEmpty() }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvOutgoingEmpty).visibility)
    }

    @Test
    fun searchAnswersIncomingRequestsByTheirId() {
        call("boris", "/api/friends/requests/", """{"user_id":${ids["anna"]}}""")
        call("carl", "/api/friends/requests/", """{"user_id":${ids["anna"]}}""")
        loginAs("anna")
        val screen = open().get()
        waitUntil("requests listed") { names(screen, R.id.rvIncomingRequests) == listOf("boris", "carl") }

        // A blank query is rejected with a toast that is already there when read, without any
        // wait.
        search(screen, "   ")
        assertEquals(app.getString(R.string.contacts_enter_search_query), ShadowToast.getTextOfLatestToast())
        search(screen, "nobody")
        waitUntil("no results") { screen.findViewById<View>(R.id.tvSearchEmpty).visibility == View.VISIBLE }

        // The query r matches boris and carl but not anna, and the results are expected in that
        // order.
        search(screen, "r")
        waitUntil("both found") { names(screen, R.id.rvSearchResults) == listOf("boris", "carl") }
        // For a row with a pending incoming request, the primary button accepts and the secondary
        // button declines.
        button(row(screen, R.id.rvSearchResults, 0), R.id.btnPrimaryAction).performClick()
        waitForToast(R.string.request_accepted)
        waitUntil("boris is a friend") {
            text(row(screen, R.id.rvSearchResults, 0), R.id.tvStatus) == app.getString(R.string.status_friend)
        }
        button(row(screen, R.id.rvSearchResults, 1), R.id.btnSecondaryAction).performClick()
        confirmDialog()
        waitForToast(R.string.request_declined)
        waitUntil("carl is no friend") {
            text(row(screen, R.id.rvSearchResults, 1), R.id.tvStatus) == app.getString(R.string.status_not_friends) &&
                names(screen, R.id.rvIncomingRequests).isEmpty()
        }

        // dave's request comes after the screen loaded its requests, so the search knows of it
        // and the incoming list does not.
        ids["dave"] = server.registerUser("dave")
        call("dave", "/api/friends/requests/", """{"user_id":${ids["anna"]}}""")
        search(screen, "dave")
        waitUntil("dave found") { names(screen, R.id.rvSearchResults) == listOf("dave") }
        button(row(screen, R.id.rvSearchResults, 0), R.id.btnPrimaryAction).performClick()
        // Accepting dave from search yields request_not_found, and the latest toast is read at
        // once, without waiting.
        assertEquals(app.getString(R.string.request_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun chatsFilterOpenCollapseAndReloadOnResume() {
        // call returns the parsed JSON of the new direct chat; its id is used to post one text as
        // boris, which gives anna an unread badge of 1.
        val direct = call("boris", "/api/chats/direct/", """{"user_id":${ids["anna"]}}""")
        call("boris", "/api/chats/${direct.get("id").asInt}/messages/", """{"type":"text","text":"Привет"}""")
        loginAs("anna")
        val controller = open()
        val screen = controller.get()
        waitUntil("direct chat listed") { titles(screen) == listOf("boris") }
        val badge = row(screen, R.id.rvChats, 0).findViewById<TextView>(R.id.tvUnread)
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals("1", badge.text.toString())

        screen.findViewById<Button>(R.id.btnChatFilterGroups).performClick()
        // With the groups filter and no group chat yet, the list empties and the empty label shows
        // the groups-specific text.
        waitUntil("no groups") { titles(screen).isEmpty() }
        assertEquals(app.getString(R.string.chats_empty_groups), text(screen, R.id.tvChatsEmpty))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvChatsEmpty).visibility)

        call("boris", "/api/chats/groups/", """{"title":"Команда","member_ids":[${ids["anna"]}]}""")
        // Pausing and resuming reloads the chats, which brings in the group boris created after
        // the screen opened.
        controller.pause().resume()
        waitUntil("group listed after resume") { titles(screen) == listOf("Команда") }
        screen.findViewById<Button>(R.id.btnChatFilterDirect).performClick()
        waitUntil("direct only") { titles(screen) == listOf("boris") }
        screen.findViewById<Button>(R.id.btnChatFilterAll).performClick()
        // Under the all filter the group, created later, is expected before the direct chat with
        // boris.
        waitUntil("all chats") { titles(screen) == listOf("Команда", "boris") }

        row(screen, R.id.rvChats, 0).performClick()
        val chat = waitForStarted(screen)
        assertEquals("Команда", chat.getStringExtra("peer_name"))
        // A group chat is opened with an empty peer_tag and no peer_id extra, unlike the direct
        // chat opened from the friends list.
        assertEquals("", chat.getStringExtra("peer_tag"))
        assertEquals("group", chat.getStringExtra("chat_type"))
        assertTrue(chat.getBooleanExtra("is_group", false))
        assertFalse(chat.hasExtra("peer_id"))

        // Each toggle hides its list with GONE and switches its label to the expand string; a
        // second click shows the list again.
        val toggleChats = screen.findViewById<Button>(R.id.btnToggleChats)
        toggleChats.performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rvChats).visibility)
        assertEquals(app.getString(R.string.chats_expand), toggleChats.text.toString())
        toggleChats.performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rvChats).visibility)
        val toggleFriends = screen.findViewById<Button>(R.id.btnToggleFriends)
        toggleFriends.performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rvFriends).visibility)
        assertEquals(app.getString(R.string.friends_expand), toggleFriends.text.toString())
        toggleFriends.performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rvFriends).visibility)
    }

    @Test
    fun quickActionsSavedGroupThemeUpdatesAndLogout() {
        loginAs("anna")
        val controller = open()
        var screen = controller.get()
        // Opening the screen makes one unforced update check, and each check the server receives
        // is counted in releaseEvents.
        waitUntil("unforced update check on open") { server.releaseEvents.size == 1 }

        screen.findViewById<View>(R.id.btnSavedMessages).performClick()
        val saved = waitForStarted(screen)
        assertEquals(ChatActivity::class.java.name, saved.component?.className)
        assertEquals("saved", saved.getStringExtra("chat_type"))
        assertEquals(app.getString(R.string.saved_messages_title), saved.getStringExtra("peer_name"))

        screen.findViewById<View>(R.id.btnCreateGroup).performClick()
        assertEquals(GroupCreateActivity::class.java.name, waitForStarted(screen).component?.className)

        screen.findViewById<View>(R.id.btnCheckUpdates).performClick()
        waitForToast(R.string.update_not_found)
        // The button's forced check adds a second release event; with no newer release on the
        // server, the toast is update_not_found.
        waitUntil("forced check reported") { server.releaseEvents.size == 2 }

        screen.findViewById<View>(R.id.btnToggleTheme).performClick()
        assertEquals(ThemeManager.AppTheme.Urban, ThemeManager.currentTheme(app))
        // The screen is fetched again from the controller after the theme switch, so the clicks
        // below go to the current activity instance.
        screen = controller.get()

        screen.findViewById<View>(R.id.btnLogout).performClick()
        assertEquals(app.getString(R.string.logout_confirm_message), dialogMessage())
        confirmDialog()
        assertFalse(AuthManager(app).isLoggedIn())
        assertEquals(LoginActivity::class.java.name, waitForStarted(screen).component?.className)
        // Confirming logout clears the login, starts LoginActivity and finishes the contacts
        // screen.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun serverButtonOpensLoginOrReloadsForLoggedInProfile() {
        // The home profile also points at this server so a switch reaches a live address; finally
        // clears the property even when an assertion fails.
        System.setProperty("shumline.server.home", url)
        try {
            loginAs("anna")
            val screen = open().get()
            // Index 1 is the home profile; anna's token was saved under germany, so home has no
            // login and the screen goes to LoginActivity and finishes.
            chooseServer(screen, 1)
            assertEquals(LoginActivity::class.java.name, waitForStarted(screen).component?.className)
            assertTrue(screen.isFinishing)
            assertEquals(ServerConfig.Profile.HOME, ServerConfig.getActiveProfile(app))

            // boris's token is saved while HOME is active, so HOME now has a login; after moving
            // back to GERMANY, choosing HOME reloads this screen for boris instead of opening
            // login.
            loginAs("boris")
            ServerConfig.setActiveProfile(app, ServerConfig.Profile.GERMANY)
            val controller = open()
            chooseServer(controller.get(), 1)
            waitUntil("screen reloaded for boris") { text(controller.get(), R.id.tvProfileName) == "boris" }
        } finally {
            System.clearProperty("shumline.server.home")
        }
    }

    // ---- error paths ----

    @Test
    fun failedLoadsAndSavedChatShowToasts() {
        loginAs("anna")
        // With the server stopped before opening, the friends, requests and contacts loads each
        // fail with their own toast; showedToast searches all shown toasts, so their order does
        // not matter.
        server.shutdown()
        val screen = open().get()
        val expected = listOf(R.string.friends_load_failed, R.string.requests_load_failed, R.string.contacts_load_failed)
            .map { app.getString(it) }
        waitUntil("three failure toasts") { expected.all { ShadowToast.showedToast(it) } }

        // Opening saved messages also needs the server, so it fails with its own toast.
        screen.findViewById<View>(R.id.btnSavedMessages).performClick()
        waitForToast(R.string.saved_messages_open_failed)
    }

    // ---- helpers ----

    private fun loginAs(name: String) {
        // Stores the token and the user, with both name and tag set to the given name, for
        // whichever server profile is active at the time.
        AuthManager(app).apply {
            saveToken(server.tokenFor(name))
            saveUser(ids.getValue(name), name, name)
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so its loads have begun before
     * any view is read.
     */
    private fun open(): ActivityController<ContactsActivity> = Robolectric.buildActivity(ContactsActivity::class.java).setup()

    /** Posts a body to the stand-in as the given user, to set up what another device would do. */
    private fun call(user: String, path: String, body: String) = OkHttpClient().newCall(
        Request.Builder().url(url + path).header("Authorization", "Token ${server.tokenFor(user)}")
            .post(body.toRequestBody("application/json".toMediaType())).build()
    ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }

    /**
     * Only the most recent toast is compared, so a different toast shown after the expected one
     * hides the match.
     */
    private fun waitForToast(res: Int) = waitUntil(app.getString(res)) { ShadowToast.getTextOfLatestToast() == app.getString(res) }

    private fun waitForStarted(screen: ContactsActivity): android.content.Intent {
        var started: android.content.Intent? = null
        // nextStartedActivity removes the intent from the queue, so the also block keeps it before
        // the null check drops it.
        waitUntil("an activity started") { shadowOf(screen).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    private fun search(screen: ContactsActivity, query: String) {
        screen.findViewById<TextView>(R.id.etUserSearch).text = query
        screen.findViewById<View>(R.id.btnSearch).performClick()
    }

    private fun chooseServer(screen: ContactsActivity, index: Int) {
        screen.findViewById<View>(R.id.btnServerSelect).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // The item view is taken from the adapter and clicked at index; the positive button then
        // applies the choice, and idling the main looper runs the work it posted.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A missing message view yields the string null rather than an exception, because toString is
     * called on a nullable value.
     */
    private fun dialogMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)?.text.toString()

    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs whatever the confirm click posted before the test goes on to
        // wait.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only the list's current child views are returned, so an index means a position among shown
     * rows.
     */
    private fun rows(screen: ContactsActivity, list: Int): List<View> {
        val group = screen.findViewById<ViewGroup>(list)
        return (0 until group.childCount).map { group.getChildAt(it) }
    }

    /**
     * Throws if the list has fewer rows, which is why callers first wait for the expected names.
     */
    private fun row(screen: ContactsActivity, list: Int, index: Int) = rows(screen, list)[index]

    private fun names(screen: ContactsActivity, list: Int) = rows(screen, list).map { text(it, R.id.tvName) }

    private fun titles(screen: ContactsActivity) = rows(screen, R.id.rvChats).map { text(it, R.id.tvTitle) }

    private fun text(screen: ContactsActivity, id: Int) = screen.findViewById<TextView>(id).text.toString()

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    private fun button(row: View, id: Int) = row.findViewById<Button>(id)
}
