/*
 * Drives the app's screens under Robolectric against the in-memory server that StubServerRule
 * starts fresh for each test: login, registration, group creation and management, and the share
 * target. Each test seeds users, friendships or chats directly into the server or through another
 * user's API client, clicks real views, then waits with await, which idles the main looper and
 * sleeps so the app's network threads can answer. Results are checked on both sides: what the app
 * started, stored or toasted, and what the server now holds as seen by another member.
 */
package com.example.shum1lov

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.DirectChatRequest
import com.example.shum1lov.data.GroupCreateRequest
import com.example.shum1lov.data.GroupDetailResponse
import com.example.shum1lov.data.GroupMemberInfo
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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

@RunWith(RobolectricTestRunner::class)
class ServerFlowsTest {

    /**
     * A new server for each test, so users, tokens and chats never carry over between tests; the
     * rule also sets both server-profile properties to its URL.
     */
    @get:Rule val stub = StubServerRule()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun loginStoresSessionRegistersPushAndOpensContacts() {
        val id = stub.server.registerUser("anna", "secret")
        val activity = login("anna", "secret")
        // The login runs off the main thread, so the test polls until the screen has started its
        // next activity.
        await { shadowOf(activity).peekNextStartedActivity() != null }

        assertEquals(ContactsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        val auth = AuthManager(app)
        assertEquals(stub.server.tokenFor("anna"), auth.getToken())
        assertEquals(listOf(id, "anna", "anna"), listOf(auth.getUserId(), auth.getUsername(), auth.getTag()))
        // The push stub hands out one token per process, so that exact token, registered once,
        // must reach the server.
        assertEquals(listOf(FirebaseMessaging.getInstance().token.result), stub.server.pushTokens("anna"))
        assertEquals(app.getString(R.string.login_welcome, "anna"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedLoginShowsToastAndStaysLoggedOut() {
        stub.server.registerUser("anna", "secret")
        val activity = login("anna", "wrong")
        // Formatting the failure message with an empty detail leaves only its fixed text; the
        // prefix check holds as long as the detail comes after that text.
        val prefix = app.getString(R.string.login_failed, "")
        await { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

        assertFalse(AuthManager(app).isLoggedIn())
        // No started activity means the screen stayed on login.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun registerCarriesUsernameOverAndTakenNameShowsItsMessage() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val dialog = fillRegistration(activity, "anna")
        // The dialog closing marks that the server accepted the registration.
        await { !dialog.isShowing }
        assertEquals(app.getString(R.string.register_success), ShadowToast.getTextOfLatestToast())
        assertEquals("anna", activity.findViewById<EditText>(R.id.etUsername).text.toString())
        assertEquals("", activity.findViewById<EditText>(R.id.etPassword).text.toString())
        assertFalse(AuthManager(app).isLoggedIn())
        // Throws if the server holds no user named anna, so this proves the account exists even
        // though the app did not log in.
        stub.server.tokenFor("anna")

        val again = fillRegistration(activity, "anna")
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.register_bad_request) }
        assertTrue(again.isShowing)

        // The password, spaces and all, logs in as it was registered.
        login("anna", " secret1 ")
        await { AuthManager(app).isLoggedIn() }
    }

    @Test
    fun groupCreateOpensTheNewGroupChat() {
        stub.login("anna")
        listOf("bob", "carl").forEach { stub.server.registerUser(it); stub.server.makeFriends("anna", it) }
        val activity = Robolectric.buildActivity(GroupCreateActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvGroupMembers)
        // Rows arrive only after the friend list is fetched; two rows means exactly the two
        // friends.
        await { rv.adapter!!.itemCount == 2 }

        activity.findViewById<EditText>(R.id.etGroupName).setText("Команда")
        // Picks bob only, so carl must not end up in the group.
        row(rv, "bob").performClick()
        activity.findViewById<Button>(R.id.btnCreateGroupConfirm).performClick()
        await { shadowOf(activity).peekNextStartedActivity() != null }

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, next.component?.className)
        assertEquals("Команда", next.getStringExtra("peer_name"))
        assertEquals(true, next.getBooleanExtra("is_group", false))
        assertEquals("group", next.getStringExtra("chat_type"))
        val group = runBlocking { stub.apiAs("bob").getGroupDetails(next.getIntExtra("chat_id", -1)) }
        assertEquals(setOf("anna", "bob"), group.members.map { it.user.username }.toSet())
        assertEquals(app.getString(R.string.group_create_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun groupManageRenamesAddsRemovesAndLeaves() {
        stub.login("anna")
        // Three friends of anna; the group below starts with bob and carl, which leaves dave to be
        // added.
        val ids = listOf("bob", "carl", "dave").map { stub.server.registerUser(it).also { _ -> stub.server.makeFriends("anna", it) } }
        val groupId = runBlocking { stub.apiAs("anna").createGroupChat(GroupCreateRequest("Команда", ids.take(2))) }.id
        // The group's chat stays open under the manage screen and follows what it changed.
        val chat = Robolectric.buildActivity(
            ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("chat_id", groupId).putExtra("peer_name", "Команда").putExtra("is_group", true)
        ).setup()
        // Reads the chat header's title and subtitle anew on each call.
        val header = { listOf(R.id.tvChatTitle, R.id.tvChatSubtitle).map { chat.get().findViewById<TextView>(it).text.toString() } }
        // Three members: anna, who created the group, plus bob and carl.
        await { header() == listOf("Команда", "3 участников") }
        // Paused so that its later resume makes it reload and show what the manage screen changed.
        chat.pause()
        val activity = Robolectric.buildActivity(
            GroupManageActivity::class.java,
            Intent(app, GroupManageActivity::class.java).putExtra(GroupManageActivity.EXTRA_GROUP_ID, groupId)
        ).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rvManageMembers)
        // Rows fill in once the group and friends load; the clicks below need rows for both dave
        // and carl.
        await { rv.adapter!!.itemCount == 4 }

        activity.findViewById<EditText>(R.id.etManageGroupTitle).setText("Команда 2")
        // The same action button adds dave, who is not a member, and removes carl, who is; both
        // stay pending until saved.
        row(rv, "dave").findViewById<Button>(R.id.btnMemberAction).performClick()
        row(rv, "carl").findViewById<Button>(R.id.btnMemberAction).performClick()
        // Saving first asks for confirmation, accepted by the dialog's positive button.
        activity.findViewById<Button>(R.id.btnSaveManageGroup).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { ShadowToast.getTextOfLatestToast() == app.getString(R.string.group_manage_saved) }
        // The screen reloads the group after saving, which clears the pending edits.
        await { !activity.findViewById<Button>(R.id.btnSaveManageGroup).isEnabled }
        val saved = runBlocking { stub.apiAs("bob").getGroupDetails(groupId) }
        assertEquals("Команда 2", saved.title)
        assertEquals(setOf("anna", "bob", "dave"), saved.members.map { it.user.username }.toSet())
        chat.resume()
        // One added and one removed keep the count at three, while the title shows the rename.
        await { header() == listOf("Команда 2", "3 участников") }
        chat.pause()

        // Leaving also asks for confirmation first.
        activity.findViewById<Button>(R.id.btnLeaveManageGroup).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { activity.isFinishing }
        assertEquals(app.getString(R.string.group_leave_success), ShadowToast.getTextOfLatestToast())
        val left = runBlocking { stub.apiAs("bob").getGroupDetails(groupId) }
        assertEquals(setOf("bob", "dave"), left.members.map { it.user.username }.toSet())
        chat.resume()
        // Once resumed, the chat of a group anna no longer belongs to is expected to close.
        await { chat.get().isFinishing }
    }

    @Test
    fun groupDetailsWithoutMembersReadAsAnEmptyList() {
        // Gson, as the API's converter uses it, on a body that leaves the members out.
        val details = Gson().fromJson("""{"id": 7, "type": "group", "title": "Команда"}""", GroupDetailResponse::class.java)
        // Holds only if GroupDetailResponse itself yields an empty list for a missing field,
        // because Gson sets only the fields present in the JSON.
        assertEquals(emptyList<GroupMemberInfo>(), details.members)
    }

    @Test
    fun shareTargetListsChatsAndHandsUrisToPickedChat() {
        stub.login("anna")
        val bobId = stub.server.registerUser("bob")
        stub.server.makeFriends("anna", "bob")
        val chatId = runBlocking {
            // Makes the saved-messages chat exist, so the picker has two chats to list.
            stub.apiAs("anna").getOrCreateSavedChat()
            stub.apiAs("anna").createDirectChat(DirectChatRequest(bobId)).id
        }
        val uri = Uri.parse("content://com.example.files/photo.jpg")
        val activity = Robolectric.buildActivity(
            ShareTargetActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
        ).setup().get()
        // The picker dialog appears once the chat list has loaded.
        await { ShadowDialog.getLatestDialog()?.isShowing == true }

        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Row labels come from each adapter item's toString.
        val names = (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it).toString() }
        assertEquals(setOf("bob", app.getString(R.string.saved_messages_title)), names.toSet())
        val index = names.indexOf("bob")
        // Clicks bob's row at whatever position the list gave it.
        picker.listView.performItemClick(null, index, index.toLong())

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, next.component?.className)
        assertEquals(chatId, next.getIntExtra("chat_id", -1))
        assertEquals(listOf("bob", "bob", "direct"), listOf("peer_name", "peer_tag", "chat_type").map { next.getStringExtra(it) })
        assertEquals(bobId, next.getIntExtra("peer_id", -1))
        @Suppress("DEPRECATION")
        assertEquals(listOf(uri), next.getParcelableArrayListExtra<Uri>("shared_uris"))
        assertTrue(activity.isFinishing)
    }

    /**
     * Returns right after the click without waiting; callers poll for the outcome.
     */
    private fun login(username: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etUsername).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        return activity
    }

    private fun fillRegistration(activity: LoginActivity, username: String): AlertDialog {
        activity.findViewById<Button>(R.id.btnRegister).performClick()
        // Runs the posted work so the dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Relies on the dialog's fields coming in username, password, confirmation order in the
        // view tree.
        val fields = editTexts(dialog.window!!.decorView)
        // Password and confirmation carry leading and trailing spaces, and the later login must
        // repeat them exactly.
        listOf(username, " secret1 ", " secret1 ").forEachIndexed { i, text -> fields[i].setText(text) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    /**
     * Walks the tree depth-first in child order, so the fields come out in layout order.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The list row that shows [name]; lays the list out first, as a frame would. */
    private fun row(rv: RecyclerView, name: String): View {
        // RecyclerView creates its row views only during layout, and Robolectric runs none on its
        // own; the fixed 1080 by 1920 size decides which rows exist.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        // Throws NoSuchElementException when no laid-out row shows the name.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvName).text == name }
    }
}
