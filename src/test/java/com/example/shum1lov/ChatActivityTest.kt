/*
 * Robolectric tests of ChatActivity against a stub server. Boris is the logged-in user; anna is
 * the other party, with her own API client. Each test sets up chats and messages through the API,
 * opens the screen with the extras the chat list would pass, and then compares what the
 * RecyclerView shows with what the server stores. Rows are read back through
 * ItemChatMessageBinding, and long-press actions are chosen from the dialog's list by their label.
 * The controller of the last opened screen is kept so @After can pause, stop and destroy it.
 */
package com.example.shum1lov

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.shum1lov.data.ChatMessage
import com.example.shum1lov.data.ConversationSummary
import com.example.shum1lov.data.DirectChatRequest
import com.example.shum1lov.data.GroupCreateRequest
import com.example.shum1lov.data.SendChatMessageRequest
import com.example.shum1lov.data.ShumLineApi
import com.example.shum1lov.databinding.ItemChatMessageBinding
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Provides the stub server, the login and a separate API client for each user.
     */
    @get:Rule val stub = StubServerRule()
    private lateinit var anna: ShumLineApi
    private lateinit var boris: ShumLineApi
    private var borisId = 0
    private var annaId = 0
    /**
     * Controller of the last opened screen; opening another replaces it, so a test that opens two
     * destroys the first itself.
     */
    private var controller: ActivityController<ChatActivity>? = null

    @Before
    fun startServer() {
        annaId = stub.server.registerUser("anna")
        // Only boris logs in, so the screen acts as him; anna is just registered.
        borisId = stub.login("boris")
        // The two are friends, which the call test relies on; gleb, added later, is not a friend.
        stub.server.makeFriends("anna", "boris")
        anna = stub.apiAs("anna")
        boris = stub.apiAs("boris")
    }

    @After
    fun stopServer() {
        // Null-safe, so tests that never opened a screen skip teardown.
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * Runs a suspend API call to completion on the test thread.
     */
    private fun <T> call(block: suspend () -> T): T = runBlocking { block() }

    /**
     * client_message_id joins the text with System.nanoTime, so each send carries a distinct id
     * even for identical texts.
     */
    private fun send(api: ShumLineApi, chatId: Int, text: String): ChatMessage =
        call { api.sendChatMessage(chatId, SendChatMessageRequest("text", text, client_message_id = text + System.nanoTime())) }

    /**
     * Created by boris, so the chat's peer is anna.
     */
    private fun directChat(): ConversationSummary = call { boris.createDirectChat(DirectChatRequest(annaId)) }

    private fun open(chat: ConversationSummary, peerName: String = "anna"): ChatActivity {
        val intent = Intent(app, ChatActivity::class.java)
            .putExtra("chat_id", chat.id)
            .putExtra("peer_name", peerName)
            .putExtra("peer_tag", chat.peer?.tag.orEmpty())
            .putExtra("is_group", chat.type == "group")
            .putExtra("chat_type", chat.type)
        // peer_id only for direct chats; !! fails if a direct chat comes back without a peer.
        if (chat.type == "direct") intent.putExtra("peer_id", chat.peer!!.id)
        // Replaces any previous controller; only this latest one is torn down in @After.
        controller = Robolectric.buildActivity(ChatActivity::class.java, intent).setup()
        return controller!!.get()
    }

    private fun ChatActivity.list(): RecyclerView = findViewById(R.id.rvMessages)

    /** The message rows on screen, top to bottom. */
    private fun ChatActivity.rows(): List<ItemChatMessageBinding> {
        // Reads only attached children, so rows scrolled off screen are not counted.
        val rv = list()
        // Day separators and other non-message children are dropped by their id.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .filter { it.id == R.id.messageRoot }
            .map { ItemChatMessageBinding.bind(it) }
    }

    /**
     * Plain rows show tvMessage; formatted rows join the trimmed TextView children of
     * llFormattedMessage with newlines, which leaves out a code block because that is a
     * LinearLayout.
     */
    private fun ItemChatMessageBinding.text(): String =
        if (tvMessage.visibility == View.VISIBLE) tvMessage.text.toString()
        else (0 until llFormattedMessage.childCount).map { llFormattedMessage.getChildAt(it) }
            .filterIsInstance<TextView>().joinToString("\n") { it.text.toString().trim() }

    /**
     * first throws if no row on screen has this exact text.
     */
    private fun ChatActivity.row(text: String) = rows().first { it.text() == text }

    private fun ChatActivity.input(): TextView = findViewById(R.id.etMessage)

    private fun ChatActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * The cast fails if the latest dialog is not an AppCompat AlertDialog.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Long-presses the row and picks the action with this label. */
    private fun ChatActivity.action(text: String, label: Int) {
        // The long press opens a list of actions; the position is found by label, so the test does
        // not depend on the order of actions.
        row(text).root.performLongClick()
        val listView = latestDialog().listView
        val position = (0 until listView.adapter.count).first { listView.adapter.getItem(it) == getString(label) }
        listView.performItemClick(null, position, 0)
        // Idles so the chosen action's main-thread work finishes before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The server's view of the chat: the results list of the messages response.
     */
    private fun messages(api: ShumLineApi, chatId: Int) = call { api.getChatMessages(chatId) }.results

    @Test
    @Config(qualifiers = "h1000dp")
    fun openChatShowsMessagesInOrderMarksReadAndPicksUpNewOnes() {
        val chat = directChat()
        send(anna, chat.id, "привет")
        // A fenced block tagged kotlin, to check formatted rendering; rows() returns only the two
        // lines before it.
        send(anna, chat.id, "смотри\nвот код:\n```kotlin\nval x = 1\n```")
        val activity = open(chat)

        assertEquals("anna", activity.findViewById<TextView>(R.id.tvChatTitle).text.toString())
        assertEquals("@anna", activity.findViewById<TextView>(R.id.tvChatSubtitle).text.toString())
        waitUntil { activity.rows().size == 2 }
        assertEquals(listOf("привет", "смотри\nвот код:"), activity.rows().map { it.text() })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvChatEmpty).visibility)
        val separator = activity.list().getChildAt(0) as TextView
        assertEquals(R.id.tvDaySeparator, separator.id)
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru"))), separator.text.toString())
        val first = activity.rows()[0]
        // Anna's messages in a direct chat show neither a sender name nor a delivery status.
        assertEquals(View.GONE, first.tvSender.visibility)
        assertEquals(View.GONE, first.tvStatus.visibility)

        // The code block: its language label, and copy puts the code on the clipboard.
        val block = activity.rows()[1].llFormattedMessage.getChildAt(1) as LinearLayout
        val header = block.getChildAt(0) as LinearLayout
        // The language tag is shown upper-cased: kotlin becomes KOTLIN.
        assertEquals("KOTLIN", (header.getChildAt(0) as TextView).text.toString())
        assertEquals("val x = 1", ((block.getChildAt(1) as HorizontalScrollView).getChildAt(0) as TextView).text.toString())
        (header.getChildAt(1) as ImageButton).performClick()
        assertEquals("val x = 1", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.chat_copied), ShadowToast.getTextOfLatestToast())

        // Opening the chat leads the server to mark anna's messages as read.
        waitUntil { messages(anna, chat.id).all { it.status == "read" } }

        send(anna, chat.id, "ты тут?")
        // Five seconds of looper time lets pending screen work run, and through it anna's new
        // message appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { activity.rows().any { it.text() == "ты тут?" } }

        activity.click(R.id.btnBack)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun olderPageLoadsWhenScrolledToTop() {
        val chat = directChat()
        // 55 messages, more than the 50 the first page holds.
        repeat(55) { send(anna, chat.id, "сообщение $it") }
        val activity = open(chat)
        waitUntil { activity.list().adapter!!.itemCount == 51 } // 50 messages and a day separator

        // Reaching the top loads the other 5: 55 messages plus one separator make 56 items.
        activity.list().scrollToPosition(0)
        waitUntil { activity.list().adapter!!.itemCount == 56 }
    }

    @Test
    fun groupChatShowsCountSendersAndManageButtonAndEmptyState() {
        val group = call { boris.createGroupChat(GroupCreateRequest("Друзья", listOf(annaId))) }
        val activity = open(group, "Друзья")

        // The subtitle counts members: boris and anna make 2.
        waitUntil { activity.findViewById<TextView>(R.id.tvChatSubtitle).text.toString() == "2 участников" }
        waitUntil { activity.findViewById<View>(R.id.tvChatEmpty).visibility == View.VISIBLE }
        // Group chats hide both call buttons.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnAudioCall).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnVideoCall).visibility)

        activity.click(R.id.btnManageChat)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(GroupManageActivity::class.java.name, started.component!!.className)
        // The manage screen receives the group id; the -1 default makes a missing extra fail the
        // check.
        assertEquals(group.id, started.getIntExtra(GroupManageActivity.EXTRA_GROUP_ID, -1))

        send(anna, group.id, "всем привет")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { activity.rows().size == 1 }
        val row = activity.rows()[0]
        // In a group, other people's messages show the sender's name.
        assertEquals(View.VISIBLE, row.tvSender.visibility)
        assertEquals("anna", row.tvSender.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvChatEmpty).visibility)
    }

    @Test
    fun sendTextAndBlankInputSendsNothing() {
        val chat = directChat()
        val activity = open(chat)
        waitUntil { activity.findViewById<View>(R.id.tvChatEmpty).visibility == View.VISIBLE }

        activity.input().text = "   "
        activity.click(R.id.btnSendMessage)
        shadowOf(Looper.getMainLooper()).idle()
        // Whitespace-only input reaches the server as nothing: the chat stays empty.
        assertTrue(messages(anna, chat.id).isEmpty())

        activity.input().text = "привет, анна"
        activity.click(R.id.btnSendMessage)
        waitUntil { activity.rows().size == 1 }
        // The input is cleared once the send succeeds.
        assertEquals("", activity.input().text.toString())
        val sent = messages(anna, chat.id).single()
        assertEquals("привет, анна", sent.text)
        assertEquals("text", sent.type)
        val row = activity.rows()[0]
        assertEquals("привет, анна", row.text())
        // Boris's own message shows a status, unlike anna's rows in the first test.
        assertEquals(View.VISIBLE, row.tvStatus.visibility)
    }

    @Test
    fun replyEditAndDeleteOwnMessage() {
        val chat = directChat()
        val question = send(anna, chat.id, "как дела?")
        val activity = open(chat)
        waitUntil { activity.rows().size == 1 }

        activity.action("как дела?", R.string.chat_action_reply)
        // Choosing reply opens the draft row, naming the sender and quoting the text.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rowReplyDraft).visibility)
        assertEquals(activity.getString(R.string.chat_replying_to, "anna"), activity.findViewById<TextView>(R.id.tvReplyDraftTitle).text.toString())
        assertEquals("как дела?", activity.findViewById<TextView>(R.id.tvReplyDraftText).text.toString())
        activity.input().text = "хорошо"
        activity.click(R.id.btnSendMessage)
        waitUntil { activity.rows().size == 2 }
        // The server stores the reply with the question's id in reply_to_message_id.
        assertEquals(question.id, messages(boris, chat.id).last().reply_to_message_id)
        // Sending clears the reply draft.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rowReplyDraft).visibility)
        // The preview reads as sender, colon, then the quoted text.
        assertEquals("anna: как дела?", activity.row("хорошо").tvReplyPreview.text.toString())

        // Only own messages offer edit and delete.
        activity.row("как дела?").root.performLongClick()
        // Three actions are listed for anna's message; edit and delete are not among them.
        assertEquals(3, latestDialog().listView.adapter.count)
        latestDialog().dismiss()

        // Edit reuses the draft row with the editing title and loads the text into the input;
        // sending then changes the message instead of adding one.
        activity.action("хорошо", R.string.chat_action_edit)
        assertEquals(activity.getString(R.string.chat_editing_title), activity.findViewById<TextView>(R.id.tvReplyDraftTitle).text.toString())
        assertEquals("хорошо", activity.input().text.toString())
        activity.input().text = "отлично"
        activity.click(R.id.btnSendMessage)
        waitUntil { activity.rows().any { it.text() == "отлично" } }
        assertEquals("отлично", messages(boris, chat.id).last().text)
        // Once edited, the row's meta text ends with изменено.
        assertTrue(activity.row("отлично").tvMeta.text.endsWith("изменено"))

        activity.action("отлично", R.string.chat_action_delete)
        // Delete asks for confirmation; the positive button confirms it.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.rows().any { it.text() == activity.getString(R.string.chat_message_deleted) } }
        // The deleted message stays in the list with deleted_at set, shown with the placeholder
        // text.
        assertTrue(messages(boris, chat.id).last().deleted_at != null)
    }

    @Test
    fun copyAndForwardToSavedMessages() {
        val chat = directChat()
        // Boris's saved-messages chat, fetched or created, to be used as the forward target.
        val saved = call { boris.getOrCreateSavedChat() }
        send(anna, chat.id, "важное")
        val activity = open(chat)
        waitUntil { activity.rows().size == 1 }

        activity.action("важное", R.string.chat_action_copy)
        assertEquals("важное", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.chat_copied), ShadowToast.getTextOfLatestToast())

        activity.action("важное", R.string.chat_action_forward)
        // The forward dialog fills in the background; it is ready once it is showing with two
        // entries, matching boris's two chats.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && latestDialog().listView?.adapter?.count == 2 }
        val listView = latestDialog().listView
        val position = (0 until listView.adapter.count).first { listView.adapter.getItem(it) == app.getString(R.string.saved_messages_title) }
        listView.performItemClick(null, position, 0)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.chat_forward_sent) }
        // The forwarded copy arrives in saved messages with the original text.
        assertEquals(listOf("важное"), messages(boris, saved.id).map { it.text })
    }

    @Test
    fun emojiPickerTabsInsertAtCursor() {
        val activity = open(directChat())
        activity.input().text = "ок!"
        (activity.input() as android.widget.EditText).setSelection(2)
        activity.click(R.id.btnEmoji)
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = latestDialog()
        val grid = dialog.findViewById<RecyclerView>(R.id.rvEmojiGrid)!!
        val faces = grid.adapter!!.itemCount
        dialog.findViewById<View>(R.id.tabGestures)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The gestures tab holds a different number of emoji than the faces tab.
        assertTrue(grid.adapter!!.itemCount != faces)
        // Measured and laid out at 700 by 600 so the grid creates child views that can be clicked.
        grid.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 700, 600)
        val emoji = (grid.getChildAt(0) as TextView).text.toString()
        grid.getChildAt(0).performClick()
        // The emoji lands at the cursor: ок, then the emoji, then !.
        assertEquals("ок$emoji!", activity.input().text.toString())
    }

    @Test
    fun callButtonsStartOutgoingCallOrExplainFriendship() {
        val chat = directChat()
        val activity = open(chat)
        activity.click(R.id.btnVideoCall)
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(OutgoingCallActivity::class.java.name, started.component!!.className)
        // A positive call id and a non-empty ws token show the call was initiated on the server.
        assertTrue(started.getIntExtra("CALL_ID", -1) > 0)
        assertFalse(started.getStringExtra("WS_TOKEN").isNullOrEmpty())
        assertEquals("anna", started.getStringExtra("CALLEE_NAME"))
        // The video button asks the outgoing screen to start with video.
        assertTrue(started.getBooleanExtra("CALL_START_VIDEO", false))
        // The first screen is destroyed here, because open() replaces the controller that @After
        // would clean up.
        controller!!.pause().stop().destroy()

        // gleb is registered but not a friend, so the call is refused with a toast and no screen
        // starts.
        val stranger = call { boris.createDirectChat(DirectChatRequest(stub.server.registerUser("gleb"))) }
        val other = open(stranger, "gleb")
        other.click(R.id.btnAudioCall)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.call_requires_friendship) }
        assertNull(shadowOf(other).nextStartedActivity)
    }

    @Test
    fun failedSendKeepsTextAndEmptyEditIsRefused() {
        val group = call { boris.createGroupChat(GroupCreateRequest("Клуб", listOf(annaId))) }
        send(boris, group.id, "моё")
        val activity = open(group, "Клуб")
        waitUntil { activity.rows().size == 1 }

        // Editing the message down to whitespace is refused with a toast, and the server's text
        // stays unchanged.
        activity.action("моё", R.string.chat_action_edit)
        activity.input().text = "  "
        activity.click(R.id.btnSendMessage)
        assertEquals(activity.getString(R.string.chat_edit_empty), ShadowToast.getTextOfLatestToast())
        assertEquals("моё", messages(boris, group.id).single().text)
        // Clears the edit draft so the next send makes a new message.
        activity.click(R.id.btnClearReplyDraft)

        // boris is out of the group (the owner left) while the screen is open.
        call { boris.leaveGroup(group.id) }
        activity.input().text = "есть кто?"
        activity.click(R.id.btnSendMessage)
        // The server refuses with 403, shown through error_code, and the typed text stays in the
        // input.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_code, 403) }
        assertEquals("есть кто?", activity.input().text.toString())
    }
}
