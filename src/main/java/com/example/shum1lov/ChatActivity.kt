package com.example.shum1lov

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.ChatMessage
import com.example.shum1lov.data.ConversationSummary
import com.example.shum1lov.data.ForwardChatMessageRequest
import com.example.shum1lov.data.InitiateCallRequest
import com.example.shum1lov.data.MarkReadRequest
import com.example.shum1lov.data.SendChatMessageRequest
import com.example.shum1lov.data.ShumLineApi
import com.example.shum1lov.data.UpdateChatMessageRequest
import com.example.shum1lov.databinding.ActivityChatBinding
import com.example.shum1lov.databinding.DialogEmojiPickerBinding
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.File
import java.util.UUID

class ChatActivity : AppCompatActivity() {

    internal lateinit var authManager: AuthManager
    private lateinit var api: ShumLineApi
    private lateinit var binding: ActivityChatBinding
    private lateinit var messageAdapter: ChatMessageAdapter

    class SelectedFileTooLargeException : Exception("file too large")

    private var chatId: Int = -1
    private var peerName = ""
    private var peerId: Int = -1
    private var isGroup = false

    /** Loaded messages, oldest first. */
    private val messages = mutableListOf<ChatMessage>()
    /** Where the next older page starts; null once the first page of the chat is loaded. */
    private var nextBefore: Int? = null
    private var hasLoadedNewest = false
    private var isLoadingOlder = false
    private var lastMarkedReadId = 0

    private var replyToMessage: ChatMessage? = null
    private var editingMessage: ChatMessage? = null

    private val refreshHandler = Handler(Looper.getMainLooper())
    private val refreshIntervalMs = 4000L
    private val refreshRunnable = object : Runnable {
        override fun run() {
            loadNewestMessages()
            refreshHandler.postDelayed(this, refreshIntervalMs)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        authManager = AuthManager(this)
        api = ShumLineApi.create(authManager)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        chatId = intent.getIntExtra("chat_id", -1)
        peerName = intent.getStringExtra("peer_name").orEmpty()
        val peerTag = intent.getStringExtra("peer_tag").orEmpty()
        isGroup = intent.getBooleanExtra("is_group", false)
        peerId = intent.getIntExtra("peer_id", -1)

        binding.tvChatTitle.text = peerName
        binding.tvChatSubtitle.text = if (!isGroup && peerTag.isNotBlank()) "@$peerTag" else ""
        // Calls need a peer, which only direct chats carry; groups get the manage button instead.
        val callsVisibility = if (!isGroup && peerId != -1) View.VISIBLE else View.GONE
        binding.btnAudioCall.visibility = callsVisibility
        binding.btnVideoCall.visibility = callsVisibility
        binding.btnManageChat.visibility = if (isGroup) View.VISIBLE else View.GONE

        binding.btnBack.setOnClickListener { finish() }
        binding.btnAudioCall.setOnClickListener { startCall(withVideo = false) }
        binding.btnVideoCall.setOnClickListener { startCall(withVideo = true) }
        binding.btnManageChat.setOnClickListener {
            startActivity(Intent(this, GroupManageActivity::class.java).putExtra(GroupManageActivity.EXTRA_GROUP_ID, chatId))
        }

        messageAdapter = ChatMessageAdapter(isGroup, ::showMessageActions, ::copyCode)
        val layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.rvMessages.layoutManager = layoutManager
        binding.rvMessages.adapter = messageAdapter
        binding.rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!recyclerView.canScrollVertically(-1)) loadOlderMessages()
            }
        })

        binding.btnSendMessage.setOnClickListener { sendMessage() }
        binding.btnClearReplyDraft.setOnClickListener { clearReplyDraft() }
        binding.btnEmoji.setOnClickListener { showEmojiPicker() }

        if (isGroup) loadGroupSubtitle()
    }

    override fun onResume() {
        super.onResume()
        // The newest page is reloaded now and then, so new messages appear while the chat is open.
        refreshHandler.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        refreshHandler.removeCallbacks(refreshRunnable)
    }

    private fun loadGroupSubtitle() {
        lifecycleScope.launch {
            try {
                val details = api.getGroupDetails(chatId)
                binding.tvChatSubtitle.text = "${details.members_count} участников"
            } catch (e: Exception) {
                Log.e("CHAT", "getGroupDetails failed: ${e.message}")
            }
        }
    }

    private fun loadNewestMessages() {
        lifecycleScope.launch {
            try {
                val page = api.getChatMessages(chatId)
                val previousNewestId = messages.lastOrNull()?.id
                // The newest page replaces what it covers, so edits and deletions show too; an
                // empty page means an empty chat.
                val oldestInPage = page.results.minOfOrNull { it.id } ?: 0
                messages.removeAll { it.id >= oldestInPage }
                if (!hasLoadedNewest) {
                    nextBefore = page.next_before
                    hasLoadedNewest = true
                }
                showMessages(page.results)
                val newestId = messages.lastOrNull()?.id
                if (newestId != null && newestId != previousNewestId) {
                    binding.rvMessages.scrollToPosition(messageAdapter.itemCount - 1)
                }
                markRead()
            } catch (e: Exception) {
                Log.e("CHAT", "getChatMessages failed: ${e.message}")
                // Only a failed first load is shown; a failed reload waits for the next one.
                if (!hasLoadedNewest) {
                    Toast.makeText(this@ChatActivity, getString(R.string.error_message, e.message ?: ""), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun loadOlderMessages() {
        val before = nextBefore ?: return
        if (isLoadingOlder) return
        isLoadingOlder = true
        lifecycleScope.launch {
            try {
                val page = api.getChatMessages(chatId, before = before)
                nextBefore = page.next_before
                showMessages(page.results)
            } catch (e: Exception) {
                Log.e("CHAT", "older getChatMessages failed: ${e.message}")
                Toast.makeText(this@ChatActivity, getString(R.string.error_message, e.message ?: ""), Toast.LENGTH_SHORT).show()
            } finally {
                isLoadingOlder = false
            }
        }
    }

    /** Merges by id, so a message already shown is replaced by its newer copy. */
    private fun showMessages(page: List<ChatMessage>) {
        val merged = (messages + page).associateBy { it.id }.values.sortedBy { it.id }
        messages.clear()
        messages.addAll(merged)
        messageAdapter.update(messages.toList())
        binding.tvChatEmpty.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
    }

    private suspend fun markRead() {
        val newestId = messages.lastOrNull()?.id ?: return
        if (newestId <= lastMarkedReadId) return
        try {
            api.markChatRead(chatId, MarkReadRequest(newestId))
            lastMarkedReadId = newestId
        } catch (e: Exception) {
            Log.e("CHAT", "markChatRead failed: ${e.message}")
        }
    }

    private fun sendMessage() {
        val text = binding.etMessage.text?.toString().orEmpty()
        val editing = editingMessage
        if (editing != null) {
            saveEdit(editing, text.trim())
            return
        }
        if (text.isBlank()) return
        val replyId = replyToMessage?.id
        lifecycleScope.launch {
            try {
                val sent = api.sendChatMessage(
                    chatId,
                    SendChatMessageRequest(
                        type = "text",
                        text = text.trim(),
                        client_message_id = UUID.randomUUID().toString(),
                        reply_to_message_id = replyId
                    )
                )
                binding.etMessage.setText("")
                clearReplyDraft()
                showMessages(listOf(sent))
                binding.rvMessages.scrollToPosition(messageAdapter.itemCount - 1)
            } catch (e: HttpException) {
                Toast.makeText(this@ChatActivity, getString(R.string.error_code, e.code()), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e("CHAT", "sendChatMessage failed: ${e.message}")
                Toast.makeText(this@ChatActivity, getString(R.string.error_message, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun saveEdit(message: ChatMessage, text: String) {
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.chat_edit_empty, Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                val updated = api.updateChatMessage(chatId, message.id, UpdateChatMessageRequest(text))
                binding.etMessage.setText("")
                clearReplyDraft()
                showMessages(listOf(updated))
            } catch (e: HttpException) {
                Toast.makeText(this@ChatActivity, getString(R.string.error_code, e.code()), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e("CHAT", "updateChatMessage failed: ${e.message}")
                Toast.makeText(this@ChatActivity, getString(R.string.error_message, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showMessageActions(message: ChatMessage) {
        if (message.deleted_at != null) return
        val actions = mutableListOf<Pair<Int, () -> Unit>>()
        actions += R.string.chat_action_reply to { startReply(message) }
        if (!message.text.isNullOrBlank()) {
            actions += R.string.chat_action_copy to { copyText(message.text) }
        }
        actions += R.string.chat_action_forward to { showForwardPicker(message) }
        if (message.is_outgoing) {
            actions += R.string.chat_action_edit to { startEdit(message) }
            actions += R.string.chat_action_delete to { confirmDelete(message) }
        }
        AlertDialog.Builder(this)
            .setItems(actions.map { getString(it.first) }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    private fun startReply(message: ChatMessage) {
        editingMessage = null
        replyToMessage = message
        val name = if (message.is_outgoing) getString(R.string.chat_you) else message.sender.username
        binding.tvReplyDraftTitle.text = getString(R.string.chat_replying_to, name)
        binding.tvReplyDraftText.text = message.text.orEmpty()
        binding.rowReplyDraft.visibility = View.VISIBLE
        binding.etMessage.requestFocus()
    }

    private fun startEdit(message: ChatMessage) {
        replyToMessage = null
        editingMessage = message
        binding.tvReplyDraftTitle.setText(R.string.chat_editing_title)
        binding.tvReplyDraftText.text = message.text.orEmpty()
        binding.rowReplyDraft.visibility = View.VISIBLE
        binding.etMessage.setText(message.text.orEmpty())
        binding.etMessage.setSelection(binding.etMessage.text.length)
        binding.etMessage.requestFocus()
    }

    private fun clearReplyDraft() {
        // Leaving an edit also drops the text that was put in for editing.
        if (editingMessage != null) binding.etMessage.setText("")
        replyToMessage = null
        editingMessage = null
        binding.rowReplyDraft.visibility = View.GONE
    }

    private fun confirmDelete(message: ChatMessage) {
        val d = AlertDialog.Builder(this)
            .setTitle(R.string.chat_delete_message_title)
            .setMessage(R.string.chat_delete_message_message)
            .setPositiveButton(R.string.action_remove) { _, _ -> deleteMessage(message) }
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        d.setOnShowListener { UiDialogStyler.applyOkCancel(d) }
        d.show()
    }

    private fun deleteMessage(message: ChatMessage) {
        lifecycleScope.launch {
            try {
                api.deleteChatMessage(chatId, message.id)
                Toast.makeText(this@ChatActivity, R.string.chat_message_deleted, Toast.LENGTH_SHORT).show()
                loadNewestMessages()
            } catch (e: HttpException) {
                Toast.makeText(this@ChatActivity, getString(R.string.error_code, e.code()), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e("CHAT", "deleteChatMessage failed: ${e.message}")
                Toast.makeText(this@ChatActivity, getString(R.string.error_message, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showForwardPicker(message: ChatMessage) {
        lifecycleScope.launch {
            try {
                val chats = api.getChats()
                if (chats.isEmpty()) {
                    Toast.makeText(this@ChatActivity, R.string.chat_forward_no_chats, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                AlertDialog.Builder(this@ChatActivity)
                    .setTitle(R.string.chat_forward_title)
                    .setItems(chats.map { chatTitle(it) }.toTypedArray()) { _, which -> forwardMessage(message, chats[which]) }
                    .setNegativeButton(R.string.action_cancel, null)
                    .show()
            } catch (e: Exception) {
                Log.e("CHAT", "getChats failed: ${e.message}")
                Toast.makeText(this@ChatActivity, R.string.chat_forward_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun chatTitle(chat: ConversationSummary): String = when (chat.type) {
        "saved" -> chat.title.orEmpty().ifBlank { getString(R.string.saved_messages_title) }
        "group" -> chat.title.orEmpty().ifBlank { getString(R.string.outgoing_default_user) }
        else -> chat.peer?.username.orEmpty().ifBlank { getString(R.string.outgoing_default_user) }
    }

    private fun forwardMessage(message: ChatMessage, target: ConversationSummary) {
        lifecycleScope.launch {
            try {
                api.forwardChatMessage(chatId, message.id, ForwardChatMessageRequest(target.id))
                Toast.makeText(this@ChatActivity, R.string.chat_forward_sent, Toast.LENGTH_SHORT).show()
                if (target.id == chatId) loadNewestMessages()
            } catch (e: Exception) {
                Log.e("CHAT", "forwardChatMessage failed: ${e.message}")
                Toast.makeText(this@ChatActivity, R.string.chat_forward_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun copyText(text: String) {
        val clipboard = getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text))
        Toast.makeText(this, R.string.chat_copied, Toast.LENGTH_SHORT).show()
    }

    private fun copyCode(code: String) = copyText(code)

    private fun startCall(withVideo: Boolean) {
        lifecycleScope.launch {
            try {
                val call = api.initiateCall(InitiateCallRequest(peerId))
                val intent = Intent(this@ChatActivity, OutgoingCallActivity::class.java).apply {
                    putExtra("CALL_ID", call.call_id)
                    putExtra("WS_TOKEN", call.ws_token.orEmpty())
                    putExtra("CALLEE_NAME", peerName)
                    putExtra("CALL_START_VIDEO", withVideo)
                }
                startActivity(intent)
            } catch (e: HttpException) {
                if (e.code() == 403) {
                    Toast.makeText(this@ChatActivity, R.string.call_requires_friendship, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@ChatActivity, getString(R.string.error_code, e.code()), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e("CHAT", "initiateCall failed: ${e.message}")
                Toast.makeText(this@ChatActivity, getString(R.string.error_message, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showEmojiPicker() {
        val picker = DialogEmojiPickerBinding.inflate(layoutInflater)
        val adapter = EmojiAdapter { emoji -> insertAtCursor(emoji) }
        picker.rvEmojiGrid.adapter = adapter
        val tabs = listOf(
            picker.tabFaces to EMOJI_FACES,
            picker.tabGestures to EMOJI_GESTURES,
            picker.tabSymbols to EMOJI_SYMBOLS
        )
        fun selectTab(selected: TextView) {
            tabs.forEach { (tab, emojis) ->
                val active = tab == selected
                tab.setBackgroundResource(if (active) R.drawable.bg_emoji_tab_active else R.drawable.bg_emoji_tab_inactive)
                tab.setTextColor(ContextCompat.getColor(this, if (active) R.color.white else R.color.chip_text))
                if (active) adapter.update(emojis)
            }
        }
        tabs.forEach { (tab, _) -> tab.setOnClickListener { selectTab(tab) } }
        selectTab(picker.tabFaces)

        val d = AlertDialog.Builder(this)
            .setTitle(R.string.chat_pick_emoji)
            .setView(picker.root)
            .setPositiveButton(R.string.action_close, null)
            .create()
        d.setOnShowListener { UiDialogStyler.applyPrimaryOnly(d) }
        d.show()
    }

    private fun insertAtCursor(value: String) {
        val editable = binding.etMessage.text
        val start = binding.etMessage.selectionStart.coerceAtLeast(0)
        val end = binding.etMessage.selectionEnd.coerceAtLeast(0)
        editable.replace(minOf(start, end), maxOf(start, end), value)
        binding.etMessage.setSelection(minOf(start, end) + value.length)
    }

    internal fun resolveCapturedVideoFile(uri: Uri, tempFile: File): File? = tempFile

    internal suspend fun sendVideoNoteAttachment(file: File, uri: Uri) {
    }

    internal suspend fun saveImageToGallery(bytes: ByteArray): Boolean = false

    internal fun safeDisplayFilename(name: String): String = name

    internal fun extensionForMime(mime: String?): String = "bin"

    companion object {
        private val EMOJI_FACES = listOf(
            "😀", "😃", "😄", "😁", "😆", "😅", "😂", "🤣", "😊", "😇", "🙂", "🙃", "😉", "😌",
            "😍", "🥰", "😘", "😗", "😋", "😛", "😜", "🤪", "😎", "🤓", "🧐", "🤔", "🤨", "😐",
            "😑", "😶", "😏", "😒", "🙄", "😬", "😔", "😪", "😴", "😷", "🤒", "🤯", "🥳", "😕",
            "😟", "😮", "😲", "😳", "🥺", "😢", "😭", "😱", "😤", "😡", "🤬", "😈", "💀", "🤡"
        )
        private val EMOJI_GESTURES = listOf(
            "👍", "👎", "👌", "🤌", "✌️", "🤞", "🤟", "🤘", "🤙", "👈", "👉", "👆", "👇", "☝️",
            "✋", "🤚", "🖐️", "🖖", "👋", "👏", "🙌", "👐", "🤲", "🤝", "🙏", "✍️", "💪", "🫶"
        )
        private val EMOJI_SYMBOLS = listOf(
            "❤️", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "💔", "❣️", "💕", "💯", "🔥", "✨",
            "⭐", "🌟", "⚡", "💥", "🎉", "🎁", "✅", "❌", "❗", "❓", "⚠️", "♻️", "🆗", "🆒"
        )
    }
}
