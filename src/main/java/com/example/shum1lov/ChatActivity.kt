/*
 * Runs one chat screen: it pages messages from the server into a list kept oldest first, reloads
 * the newest page every 4 s while resumed, and sends text, files, voice recordings and video
 * notes. Every server result, whether a page, a sent message or an edited one, goes through
 * showMessages, which merges by id into the shared messages list and hands a copy to the adapter.
 * Attachments wait as drafts until send; sendAttachment then runs initiate, upload and complete,
 * and posts a message pointing at the attachment id. One main-looper Handler drives the refresh
 * loop, the recording waveform sampler and the voice playback progress. Coroutines run in
 * lifecycleScope and switch to Dispatchers.IO for file copies and downloads.
 */
package com.example.shum1lov

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.shum1lov.data.AttachmentInitiateRequest
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.ChatAttachment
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
import com.example.shum1lov.databinding.DialogImagePreviewBinding
import com.example.shum1lov.databinding.DialogVideoNotePreviewBinding
import com.example.shum1lov.databinding.ItemChatMessageBinding
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Intent extras chat_id, peer_name, peer_tag, is_group, peer_id and shared_uris are read once in
 * onCreate, and chatId goes as is into every request.
 */
class ChatActivity : AppCompatActivity() {

    internal lateinit var authManager: AuthManager
    /**
     * Built in onCreate from authManager, so authManager must be set first.
     */
    private lateinit var api: ShumLineApi
    private lateinit var binding: ActivityChatBinding
    private lateinit var messageAdapter: ChatMessageAdapter

    /**
     * Thrown by copyToCache and sendAttachment once a file passes MAX_ATTACHMENT_BYTES; each
     * sender catches it to show its own too-large toast.
     */
    class SelectedFileTooLargeException : Exception("file too large")

    /**
     * -1 when the intent has no chat_id; a peerId of -1 likewise hides the call buttons.
     */
    private var chatId: Int = -1
    private var peerName = ""
    private var peerId: Int = -1
    private var isGroup = false

    /** Loaded messages, oldest first. */
    private val messages = mutableListOf<ChatMessage>()
    /** Where the next older page starts; null once the first page of the chat is loaded. */
    private var nextBefore: Int? = null
    /**
     * Set by the first successful newest-page load. Only that load sets nextBefore, so later
     * refreshes leave the paging cursor where scrolling left it.
     */
    private var hasLoadedNewest = false
    /**
     * Guards against a second older-page request while one is running, since the scroll listener
     * can fire many times at the top.
     */
    private var isLoadingOlder = false
    /**
     * Highest id sent to markChatRead. It only rises after a successful call, so a failed one is
     * tried again on the next refresh.
     */
    private var lastMarkedReadId = 0

    /**
     * At most one of replyToMessage and editingMessage is set, because startReply and startEdit
     * each clear the other.
     */
    private var replyToMessage: ChatMessage? = null
    private var editingMessage: ChatMessage? = null

    /** Picked or shared files waiting for send. */
    private val draftUris = mutableListOf<Uri>()

    /**
     * A finished recording: durationMs is the time from start to stop, and waveform holds one
     * 0..100 sample per 100 ms.
     */
    private class VoiceDraft(val file: File, val durationMs: Long, val waveform: List<Int>)
    private var draftVoice: VoiceDraft? = null
    /**
     * Non-null only while recording; the voice button stops when it is set and asks for the
     * microphone otherwise.
     */
    private var voiceRecorder: MediaRecorder? = null
    private var voiceFile: File? = null
    private var voiceStartedAt = 0L
    private val voiceWaveform = mutableListOf<Int>()
    /**
     * Runs every 100 ms while recording and ends on its own once voiceRecorder is null.
     * maxAmplitude gives the peak since its last call, 0..32767, which is scaled to 0..100: a peak
     * of 16384 gives 1638400 / 32767 = 50.
     */
    private val waveformSampler = object : Runnable {
        override fun run() {
            val recorder = voiceRecorder ?: return
            voiceWaveform += recorder.maxAmplitude * 100 / 32767
            refreshHandler.postDelayed(this, 100)
        }
    }
    /**
     * Id of the voice attachment now playing, and the action that stops it; that action clears
     * both.
     */
    private var playingVoiceId: Int? = null
    private var stopVoicePlayback: (() -> Unit)? = null

    /**
     * Set by captureVideoNote and read by the captureVideo result, which needs the same file and
     * Uri.
     */
    private var videoNoteFile: File? = null
    private var videoNoteUri: Uri? = null

    /** Row thumbnails by attachment id, so rebinding a row does not download its pictures again. */
    private val thumbnails = HashMap<Int, Bitmap>()

    /**
     * The launchers are registered as fields, so they exist before the activity starts, which the
     * result API requires.
     */
    private val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        addDrafts(uris)
    }
    /**
     * Recording and video capture start only from these results, after the permission is granted.
     */
    private val recordPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else Toast.makeText(this, R.string.chat_microphone_permission_denied, Toast.LENGTH_SHORT).show()
    }
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) captureVideoNote() else Toast.makeText(this, R.string.chat_camera_permission_denied, Toast.LENGTH_SHORT).show()
    }
    /**
     * A cancelled or failed capture deletes the unused cache file; otherwise handleVideoNoteResult
     * gets the result, the Uri handed to the camera and the file.
     */
    private val captureVideo = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val file = videoNoteFile ?: return@registerForActivityResult
        val uri = videoNoteUri ?: return@registerForActivityResult
        if (result.resultCode != RESULT_OK) {
            file.delete()
            return@registerForActivityResult
        }
        lifecycleScope.launch { handleVideoNoteResult(this@ChatActivity, result, uri, file) }
    }

    /**
     * Carries the refresh loop, the waveform sampler and the voice progress tick, and each is
     * removed through its own Runnable.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    private val refreshIntervalMs = 4000L
    /**
     * Loads and then posts itself again, so it repeats every 4 s until onPause removes it.
     */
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

        // Defaults: chat_id and peer_id are -1, the names are empty and is_group is false.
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

        // The adapter calls back for message actions, code copies, attachment taps and thumbnail
        // loads, and each call goes to a method of this activity.
        messageAdapter = ChatMessageAdapter(isGroup, ::showMessageActions, ::copyCode, ::openAttachment, ::loadThumbnail)
        // stackFromEnd keeps a short list at the bottom, next to the input.
        val layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.rvMessages.layoutManager = layoutManager
        binding.rvMessages.adapter = messageAdapter
        binding.rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is false at the top of the list, which is where the next
                // older page is requested.
                if (!recyclerView.canScrollVertically(-1)) loadOlderMessages()
            }
        })

        binding.btnSendMessage.setOnClickListener { sendMessage() }
        binding.btnClearReplyDraft.setOnClickListener { clearReplyDraft() }
        binding.btnEmoji.setOnClickListener { showEmojiPicker() }
        // Any MIME type can be picked, and several files at once.
        binding.btnAttach.setOnClickListener { pickFiles.launch(arrayOf("*/*")) }
        binding.btnClearDraftImages.setOnClickListener {
            confirmClearDraft(R.string.chat_clear_draft_images_title, R.string.chat_clear_draft_images_message) {
                draftUris.clear()
                showDraftFiles()
            }
        }
        binding.btnVoice.setOnClickListener {
            // The same button starts and stops: a running recorder is stopped, otherwise the
            // permission request leads on to startRecording.
            if (voiceRecorder != null) stopRecording() else recordPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
        binding.btnClearDraftVoice.setOnClickListener {
            confirmClearDraft(R.string.chat_clear_draft_voice_title, R.string.chat_clear_draft_voice_message) {
                // Only the file is deleted here; showDraftVoice(null) clears the draft field and
                // hides the row.
                draftVoice?.file?.delete()
                showDraftVoice(null)
            }
        }
        binding.btnVideoNote.setOnClickListener { cameraPermission.launch(Manifest.permission.CAMERA) }

        // Files shared in from another app (ShareTargetActivity) wait as drafts.
        val sharedUris = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The typed getter exists from API 33; older versions use the deprecated untyped one.
            intent.getParcelableArrayListExtra("shared_uris", Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<Uri>("shared_uris")
        }
        sharedUris?.let { addDrafts(it) }
    }

    override fun onResume() {
        super.onResume()
        // A group's header is reloaded each time, so it shows what the manage screen changed.
        if (isGroup) loadGroupHeader()
        // The newest page is reloaded now and then, so new messages appear while the chat is open.
        refreshHandler.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        // Only the refresh loop stops on pause; a running recording keeps sampling.
        refreshHandler.removeCallbacks(refreshRunnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops sampling and frees the recorder if a recording is still running.
        refreshHandler.removeCallbacks(waveformSampler)
        voiceRecorder?.release()
        voiceRecorder = null
        // Releases the player and deletes the downloaded voice file if a voice message is playing.
        stopVoicePlayback?.invoke()
    }

    private fun loadGroupHeader() {
        lifecycleScope.launch {
            try {
                val details = api.getGroupDetails(chatId)
                binding.tvChatTitle.text = details.title
                binding.tvChatSubtitle.text = "${details.members_count} участников"
            } catch (e: HttpException) {
                // 403 or 404: the user has left the group (or it is gone), so its chat closes.
                if (e.code() == 403 || e.code() == 404) finish()
                else Log.e("CHAT", "getGroupDetails failed: ${e.message}")
            } catch (e: Exception) {
                Log.e("CHAT", "getGroupDetails failed: ${e.message}")
            }
        }
    }

    private fun loadNewestMessages() {
        lifecycleScope.launch {
            try {
                // Requested without before, unlike loadOlderMessages.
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
                // Scrolls to the bottom only when the newest id changed, so a refresh with no new
                // message leaves the reader's position alone.
                if (newestId != null && newestId != previousNewestId) {
                    binding.rvMessages.scrollToPosition(messageAdapter.itemCount - 1)
                }
                // Runs after the merge, so it reports the newest id now shown.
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
        // null means the first page of the chat is already loaded, so there is nothing older to
        // request.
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
                // Cleared in finally, so a failed page can be requested again on the next scroll
                // to the top.
                isLoadingOlder = false
            }
        }
    }

    /** Merges by id, so a message already shown is replaced by its newer copy. */
    private fun showMessages(page: List<ChatMessage>) {
        // associateBy keeps the last value per id, and page comes after messages, so the page's
        // copy wins; sortedBy then restores oldest-first order. Example: loaded 3 and 4 plus a
        // page of 1, 2 and 4 give 1, 2, 3, 4 with the page's 4.
        val merged = (messages + page).associateBy { it.id }.values.sortedBy { it.id }
        messages.clear()
        messages.addAll(merged)
        // The adapter gets a copy, so later changes to messages do not alter the list it holds.
        messageAdapter.update(messages.toList())
        binding.tvChatEmpty.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
    }

    private suspend fun markRead() {
        // An empty chat marks nothing.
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
        // In edit mode the button saves the edit, and drafts are left as they are.
        if (editing != null) {
            saveEdit(editing, text.trim())
            return
        }
        val files = draftUris.toList()
        val voice = draftVoice
        // Nothing to send: the text is blank and there are no drafts.
        if (text.isBlank() && files.isEmpty() && voice == null) return
        // The drafts are cleared before the uploads start, from the copies taken above, so a
        // second tap does not send them again.
        draftUris.clear()
        showDraftFiles()
        showDraftVoice(null)
        // Taken now, before the coroutine runs. Only the text message carries it, not the files or
        // the voice.
        val replyId = replyToMessage?.id
        lifecycleScope.launch {
            // Sent in order, each as its own message: every file, then the voice, then the text.
            // sendDraftFile and sendVoice catch their own errors, so one failure does not stop the
            // rest.
            files.forEach { sendDraftFile(it) }
            voice?.let { sendVoice(it) }
            // With no text, the input and the reply target stay as they are.
            if (text.isBlank()) return@launch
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
                // The input and the reply row are cleared only after the server accepts the text,
                // so a failed send keeps both for another try.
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
        // sendMessage already trimmed the text, so whitespace-only text counts as empty here.
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.chat_edit_empty, Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                val updated = api.updateChatMessage(chatId, message.id, UpdateChatMessageRequest(text))
                binding.etMessage.setText("")
                clearReplyDraft()
                // The edited copy replaces the old one by id.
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
        // Deleted messages get no menu.
        if (message.deleted_at != null) return
        // Each entry pairs a label with its action, and the index the dialog reports picks the
        // pair, so labels and actions stay in step.
        val actions = mutableListOf<Pair<Int, () -> Unit>>()
        actions += R.string.chat_action_reply to { startReply(message) }
        // Copy is offered only for text that is not blank; edit and delete only for the user's own
        // messages.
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
        // The input is filled with the old text, and the cursor is set at its end.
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
                // The newest page is reloaded so the change shows, because that page replaces what
                // it covers.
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

    private fun forwardMessage(message: ChatMessage, target: ConversationSummary) {
        lifecycleScope.launch {
            try {
                api.forwardChatMessage(chatId, message.id, ForwardChatMessageRequest(target.id))
                Toast.makeText(this@ChatActivity, R.string.chat_forward_sent, Toast.LENGTH_SHORT).show()
                // Only a forward into this same chat changes what is shown here.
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
                // The call buttons are shown only for direct chats with a peer id, so peerId holds
                // a real id here.
                val call = api.initiateCall(InitiateCallRequest(peerId))
                val intent = Intent(this@ChatActivity, OutgoingCallActivity::class.java).apply {
                    putExtra("CALL_ID", call.call_id)
                    putExtra("WS_TOKEN", call.ws_token.orEmpty())
                    putExtra("CALLEE_NAME", peerName)
                    putExtra("CALL_START_VIDEO", withVideo)
                }
                startActivity(intent)
            } catch (e: HttpException) {
                // 403 gets its own message; any other code is shown as a number.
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
        // Styles every tab, active or not, and loads only the active tab's emojis into the grid.
        fun selectTab(selected: TextView) {
            tabs.forEach { (tab, emojis) ->
                val active = tab == selected
                tab.setBackgroundResource(if (active) R.drawable.bg_emoji_tab_active else R.drawable.bg_emoji_tab_inactive)
                tab.setTextColor(ContextCompat.getColor(this, if (active) R.color.white else R.color.chip_text))
                if (active) adapter.update(emojis)
            }
        }
        tabs.forEach { (tab, _) -> tab.setOnClickListener { selectTab(tab) } }
        // Faces is the tab selected when the dialog opens.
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
        // selectionStart and selectionEnd are -1 when there is no selection, so both are clamped
        // to 0, and min and max order a selection made backwards. Example: start 5 and end 2
        // replace 2..5, and the cursor goes to 2 plus the inserted length.
        val start = binding.etMessage.selectionStart.coerceAtLeast(0)
        val end = binding.etMessage.selectionEnd.coerceAtLeast(0)
        editable.replace(minOf(start, end), maxOf(start, end), value)
        binding.etMessage.setSelection(minOf(start, end) + value.length)
    }

    private fun addDrafts(uris: List<Uri>) {
        draftUris.addAll(uris)
        showDraftFiles()
    }

    /** The drafts row: the count and a thumbnail per picture or the name of any other file. */
    private fun showDraftFiles() {
        binding.rowDraftImages.visibility = if (draftUris.isEmpty()) View.GONE else View.VISIBLE
        binding.tvDraftImages.text = getString(R.string.chat_draft_media_count, draftUris.size)
        binding.llDraftImagePreviews.removeAllViews()
        // 56 dp in pixels: at density 2.0 that is 112 px, with a 14 px gap from size / 8.
        val size = (56 * resources.displayMetrics.density).toInt()
        draftUris.forEach { uri ->
            val preview = if (contentResolver.getType(uri)?.startsWith("image/") == true) {
                ImageView(this).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setImageBitmap(decodeThumbnail { contentResolver.openInputStream(uri) })
                }
            } else {
                TextView(this).apply {
                    text = displayName(uri)
                    setTextColor(ContextCompat.getColor(this@ChatActivity, R.color.text_primary))
                }
            }
            val params = LinearLayout.LayoutParams(if (preview is ImageView) size else ViewGroup.LayoutParams.WRAP_CONTENT, size)
            params.marginEnd = size / 8
            binding.llDraftImagePreviews.addView(preview, params)
        }
    }

    private fun showDraftVoice(draft: VoiceDraft?) {
        // Sets the draft and shows its row; null hides the row.
        draftVoice = draft
        binding.rowDraftVoice.visibility = if (draft == null) View.GONE else View.VISIBLE
        if (draft != null) {
            binding.tvDraftVoice.text = getString(R.string.chat_draft_voice_duration, ChatMessageAdapter.formatDuration(draft.durationMs))
        }
    }

    /**
     * The clearing action runs only on the positive button.
     */
    private fun confirmClearDraft(title: Int, message: Int, clear: () -> Unit) {
        val d = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.action_clear) { _, _ -> clear() }
            .setNegativeButton(R.string.action_cancel, null)
            .create()
        d.setOnShowListener { UiDialogStyler.applyOkCancel(d) }
        d.show()
    }

    private fun displayName(uri: Uri): String {
        // Uses the provider's display name when it returns a row; no cursor or an empty one falls
        // through to the fallbacks.
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        return name ?: uri.lastPathSegment ?: "file"
    }

    /** Decodes a picture at most about twice the thumbnail size, so big photos don't fill the memory. */
    private fun decodeThumbnail(open: () -> InputStream?): Bitmap? {
        // The first pass reads only the size. The stream is opened again for the real decode,
        // because the first one was consumed.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open()?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Halves until the next halving would fall under THUMBNAIL_PX in width. Example: at 3000
        // px, 3000/2 = 1500 and 3000/4 = 750 pass but 3000/8 = 375 does not, so sample is 4 and
        // the result is 750 px wide. Only the width is checked.
        while (bounds.outWidth / (sample * 2) >= THUMBNAIL_PX) sample *= 2
        return open()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    }

    /** Pictures are sent as images, anything else as files; the content is copied to the cache first, which also finds its size. */
    private suspend fun sendDraftFile(uri: Uri) {
        // A Uri with no type is sent as a generic binary file.
        val mime = contentResolver.getType(uri) ?: "application/octet-stream"
        val isImage = mime.startsWith("image/")
        // Drops folders and replaces reserved characters: a name "a:b?.txt" becomes "a_b_.txt".
        val name = safeDisplayFilename(displayName(uri))
        // Stays null if the copy fails, in which case copyToCache has already removed its partial
        // file.
        var copy: File? = null
        try {
            copy = withContext(Dispatchers.IO) { copyToCache(uri, name) }
            sendAttachment(if (isImage) "image" else "file", copy, name, mime)
        } catch (e: SelectedFileTooLargeException) {
            Toast.makeText(this, if (isImage) R.string.chat_image_too_large else R.string.chat_file_too_large, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("CHAT", "file attachment failed: ${e.message}")
            Toast.makeText(this, if (isImage) R.string.chat_image_upload_failed else R.string.chat_file_upload_failed, Toast.LENGTH_SHORT).show()
        } finally {
            // The cache copy is removed whether the send worked or not.
            copy?.delete()
        }
    }

    private fun copyToCache(uri: Uri, name: String): File {
        // The time prefix keeps copies of files with the same name apart.
        val file = File(cacheDir, "upload_${System.currentTimeMillis()}_$name")
        try {
            val input = contentResolver.openInputStream(uri) ?: throw IllegalStateException("no content")
            input.use {
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Counting while copying stops a large file early. With full 8 KiB reads
                        // and the 50 MiB limit, a bigger file throws on the read after 6400 of
                        // them and the rest is never copied.
                        if (total > MAX_ATTACHMENT_BYTES) throw SelectedFileTooLargeException()
                        output.write(buffer, 0, read)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, too large included, leaves no partial file behind.
            file.delete()
            throw e
        }
        return file
    }

    /** Uploads the file (initiate, upload, complete) and sends it as a message of its kind. */
    private suspend fun sendAttachment(kind: String, file: File, filename: String, mime: String, durationMs: Long? = null, meta: JsonObject? = null) {
        // Checked again because voice and video-note files reach this method without going through
        // copyToCache.
        if (file.length() > MAX_ATTACHMENT_BYTES) throw SelectedFileTooLargeException()
        // file.length() is sent as the size; durationMs and meta are passed only by the kinds that
        // have them.
        val started = api.initiateAttachment(AttachmentInitiateRequest(kind, filename, mime, file.length(), durationMs, meta_json = meta))
        // The multipart field is named file. A MIME type OkHttp cannot parse gives null, which
        // leaves the part with no content type.
        val part = MultipartBody.Part.createFormData("file", filename, file.asRequestBody(mime.toMediaTypeOrNull()))
        // Upload and complete both use the attachment_id from initiate. Any failure throws to the
        // caller, which shows the toast and deletes the file.
        api.uploadAttachment(started.attachment_id, part)
        api.completeAttachment(started.attachment_id)
        // The message refers to the attachment only by its id and carries no text.
        val sent = api.sendChatMessage(
            chatId,
            SendChatMessageRequest(type = kind, attachment_id = started.attachment_id, client_message_id = UUID.randomUUID().toString())
        )
        showMessages(listOf(sent))
        binding.rvMessages.scrollToPosition(messageAdapter.itemCount - 1)
    }

    private fun startRecording() {
        val file = File(cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        // The constructor that takes a context exists from API 31 (S); older versions use the
        // deprecated one.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // MediaRecorder takes its setup in this order: source, output format, encoder and
            // output file, then prepare and start. A different order throws.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
        } catch (e: Exception) {
            Log.e("CHAT", "recording failed: ${e.message}")
            // A recorder that failed to set up is released and its file removed. No field is set,
            // so the voice button can start a new try.
            recorder.release()
            file.delete()
            Toast.makeText(this, R.string.chat_voice_record_failed, Toast.LENGTH_SHORT).show()
            return
        }
        voiceRecorder = recorder
        voiceFile = file
        // elapsedRealtime does not move with clock changes, so the duration taken at stop is the
        // real time spent recording.
        voiceStartedAt = SystemClock.elapsedRealtime()
        voiceWaveform.clear()
        refreshHandler.post(waveformSampler)
        Toast.makeText(this, R.string.chat_recording_started, Toast.LENGTH_SHORT).show()
    }

    private fun stopRecording() {
        val recorder = voiceRecorder ?: return
        val file = voiceFile ?: return
        // Cleared first, so the sampler's next run ends and the voice button starts a new
        // recording on its next tap.
        voiceRecorder = null
        refreshHandler.removeCallbacks(waveformSampler)
        try {
            recorder.stop()
        } catch (e: RuntimeException) {
            // stop() throws when nothing was recorded, e.g. after a tap straight after the start.
            Log.e("CHAT", "stop recording failed: ${e.message}")
            file.delete()
            Toast.makeText(this, R.string.chat_voice_record_failed, Toast.LENGTH_SHORT).show()
            return
        } finally {
            // release() runs in finally, so it also runs on the error return.
            recorder.release()
        }
        // Duration is stop time minus start time; for example, a start at 10000 ms and a stop at
        // 13500 ms give 3500.
        showDraftVoice(VoiceDraft(file, SystemClock.elapsedRealtime() - voiceStartedAt, voiceWaveform.toList()))
    }

    private suspend fun sendVoice(draft: VoiceDraft) {
        try {
            // The waveform goes to the server as a JSON array under "waveform" in the attachment's
            // meta.
            val meta = JsonObject().apply { add("waveform", Gson().toJsonTree(draft.waveform)) }
            // audio/mp4 matches the MPEG_4 container that startRecording writes.
            sendAttachment("voice", draft.file, draft.file.name, "audio/mp4", draft.durationMs, meta)
        } catch (e: SelectedFileTooLargeException) {
            Toast.makeText(this, R.string.chat_voice_too_large, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("CHAT", "voice attachment failed: ${e.message}")
            Toast.makeText(this, R.string.chat_voice_upload_failed, Toast.LENGTH_SHORT).show()
        } finally {
            // The recording is deleted after any outcome, sent or not.
            draft.file.delete()
        }
    }

    /** The camera app records into a cache file that it reaches through the FileProvider. */
    private fun captureVideoNote() {
        val file = File(cacheDir, "video_note_${System.currentTimeMillis()}.mp4")
        // getUriForFile needs FILE_PROVIDER_AUTHORITY to name a FileProvider whose paths include
        // this cache file.
        val uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file)
        videoNoteFile = file
        videoNoteUri = uri
        // The write grant lets the camera app write to the Uri.
        captureVideo.launch(
            Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        )
    }

    /** Some camera apps ignore EXTRA_OUTPUT and return their own Uri; its content is copied into tempFile then. */
    internal fun resolveCapturedVideoFile(uri: Uri, tempFile: File): File? {
        // tempFile is used when the camera wrote to it or returned the same Uri; otherwise the
        // content of the returned Uri is copied in.
        if (tempFile.length() > 0L || uri == videoNoteUri) return tempFile
        return try {
            contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(tempFile).use { input.copyTo(it) } }
            tempFile
        } catch (e: Exception) {
            Log.e("CHAT", "captured video copy failed: ${e.message}")
            // null tells the caller the copy failed.
            null
        }
    }

    internal suspend fun sendVideoNoteAttachment(file: File, uri: Uri) {
        try {
            // The MIME type comes from the resolver for the Uri, else video/mp4, and the duration
            // comes from the file's own metadata and may be null.
            sendAttachment("video_note", file, file.name, contentResolver.getType(uri) ?: "video/mp4", videoDurationMs(file))
        } catch (e: SelectedFileTooLargeException) {
            Toast.makeText(this, R.string.chat_video_note_too_large, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("CHAT", "video note attachment failed: ${e.message}")
            Toast.makeText(this, R.string.chat_video_note_upload_failed, Toast.LENGTH_SHORT).show()
        } finally {
            // The file is deleted after any outcome, sent or not.
            file.delete()
        }
    }

    private fun videoDurationMs(file: File): Long? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // The metadata value is a duration in ms held as text, so a missing or non-numeric
            // value gives null.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (e: Exception) {
            null
        } finally {
            // Released in finally, so it also runs after a failed setDataSource.
            retriever.release()
        }
    }

    private fun loadThumbnail(attachment: ChatAttachment, view: ImageView) {
        // Without an id there is no cache key, so no thumbnail is loaded; a cached bitmap is set
        // at once with no download.
        val id = attachment.id ?: return
        thumbnails[id]?.let { view.setImageBitmap(it); return }
        val url = attachment.download_url ?: return
        lifecycleScope.launch {
            try {
                // Download and decode run on IO; a picture that cannot be decoded ends the
                // coroutine without caching anything.
                val bitmap = withContext(Dispatchers.IO) {
                    val bytes = downloadImageAttachment(url)
                    decodeThumbnail { bytes.inputStream() }
                } ?: return@launch
                thumbnails[id] = bitmap
                view.setImageBitmap(bitmap)
            } catch (e: Exception) {
                Log.e("CHAT", "thumbnail failed: ${e.message}")
            }
        }
    }

    /** A tap on an attachment: downloads it and shows, plays or opens it; a second tap on the playing voice message stops it. */
    private fun openAttachment(attachment: ChatAttachment, row: ItemChatMessageBinding) {
        val url = attachment.download_url ?: return
        // A second tap on the voice attachment that is playing only stops it.
        if (attachment.kind == "voice" && playingVoiceId == attachment.id) {
            stopVoicePlayback?.invoke()
            return
        }
        lifecycleScope.launch {
            try {
                // Each kind downloads on IO and comes back to the main thread to show the result:
                // images in a dialog, video notes in a player dialog, voice in its row, and
                // everything else through another app.
                when (attachment.kind) {
                    "image" -> showImagePreview(withContext(Dispatchers.IO) { downloadImageAttachment(url) })
                    "video_note" -> showVideoNote(withContext(Dispatchers.IO) { downloadVideoNoteAttachment(url) })
                    "video" -> viewFile(withContext(Dispatchers.IO) { downloadVideoAttachment(url, attachment.mime_type) }, attachment.mime_type ?: "video/*")
                    "voice" -> playVoice(withContext(Dispatchers.IO) { downloadFileAttachment(url, attachment.original_filename ?: "voice.m4a") }, attachment, row)
                    else -> viewFile(withContext(Dispatchers.IO) { downloadFileAttachment(url, attachment.original_filename ?: "file") }, attachment.mime_type ?: "*/*")
                }
            } catch (e: Exception) {
                Log.e("CHAT", "open attachment failed: ${e.message}")
                // "gone": the message was deleted since the list was loaded.
                val text = if (e.message == "gone") R.string.chat_attachment_unavailable else R.string.chat_attachment_open_failed
                Toast.makeText(this@ChatActivity, text, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun viewFile(file: File, mime: String) {
        // The read grant lets the opening app read the cache file through the FileProvider Uri.
        val uri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file)
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    private fun showImagePreview(bytes: ByteArray) {
        val preview = DialogImagePreviewBinding.inflate(layoutInflater)
        // Decoded at full size, unlike the row thumbnails.
        preview.ivPreview.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        val d = AlertDialog.Builder(this).setView(preview.root).create()
        preview.btnSaveImage.setOnClickListener { lifecycleScope.launch { showSavedImageResult(bytes) } }
        preview.btnCloseImage.setOnClickListener { d.dismiss() }
        d.show()
        // The window is stretched to fill the screen once the dialog is shown.
        d.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun showVideoNote(file: File) {
        val preview = DialogVideoNotePreviewBinding.inflate(layoutInflater)
        val d = AlertDialog.Builder(this).setView(preview.root).create()
        // Holders shared with the surface listener: it fills them, and the dismiss listener
        // releases whatever they hold.
        val surface = Ref.ObjectRef<Surface?>()
        val player = Ref.ObjectRef<MediaPlayer?>()
        preview.vvVideoNote.surfaceTextureListener = VideoNoteSurfaceListener(surface, player, file, this, d)
        preview.btnCloseVideoNote.setOnClickListener { d.dismiss() }
        // However the dialog closes, this frees the player and the surface and deletes the
        // downloaded file.
        d.setOnDismissListener {
            player.element?.release()
            player.element = null
            surface.element?.release()
            surface.element = null
            file.delete()
        }
        d.show()
    }

    private fun playVoice(file: File, attachment: ChatAttachment, row: ItemChatMessageBinding) {
        // Only one voice message plays at a time, so any that is playing is stopped first.
        stopVoicePlayback?.invoke()
        // A file the player cannot open throws here, and openAttachment shows its failure toast.
        val player = MediaPlayer.create(this, Uri.fromFile(file)) ?: throw IllegalStateException("unplayable voice")
        val tick = object : Runnable {
            override fun run() {
                // coerceAtLeast(1) avoids dividing by zero. Example: at 1500 ms of 6000 ms the
                // fraction is 0.25.
                row.wvVoiceProgress.setProgressFraction(player.currentPosition.toFloat() / player.duration.coerceAtLeast(1))
                row.tvVoiceDuration.text = ChatMessageAdapter.formatDuration(player.currentPosition.toLong())
                refreshHandler.postDelayed(this, 100)
            }
        }
        // Undoes everything playVoice set up: stops the tick, frees the player, deletes the file,
        // resets the row to the attachment's own duration and clears both fields.
        stopVoicePlayback = {
            refreshHandler.removeCallbacks(tick)
            player.release()
            file.delete()
            row.wvVoiceProgress.setProgressFraction(0f)
            row.tvVoiceDuration.text = ChatMessageAdapter.formatDuration(attachment.duration_ms ?: 0L)
            playingVoiceId = null
            stopVoicePlayback = null
        }
        player.setOnCompletionListener { stopVoicePlayback?.invoke() }
        player.start()
        playingVoiceId = attachment.id
        // Runs the first tick at once; it then repeats every 100 ms until stopVoicePlayback
        // removes it.
        tick.run()
    }

    internal suspend fun saveImageToGallery(bytes: ByteArray): Boolean = withContext(Dispatchers.IO) {
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Decodes only the bounds, to learn the image's real MIME type.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val mime = bounds.outMimeType ?: "image/jpeg"
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "ShumLine_${System.currentTimeMillis()}.${extensionForMime(mime)}")
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                // RELATIVE_PATH exists from API 29 (Q); older versions save with no folder set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ShumLine")
            }
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@withContext false
            // Returns false when the MediaStore row or its output stream could not be opened.
            contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return@withContext false
            true
        } catch (e: Exception) {
            Log.e("CHAT", "save image failed: ${e.message}")
            false
        }
    }

    /** A name safe for a cache file and an upload: no folders or reserved characters, and short. */
    internal fun safeDisplayFilename(name: String): String =
        name.substringAfterLast('/').replace(Regex("[\\\\:*?\"<>|\\p{Cntrl}]"), "_").trim().take(100).ifEmpty { "file" }

    /**
     * Example: image/png gives png from MimeTypeMap, and a null or unknown type gives bin.
     */
    internal fun extensionForMime(mime: String?): String =
        mime?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: "bin"

    companion object {
        /**
         * Used with getUriForFile both for video capture and for viewing downloaded files.
         */
        private const val FILE_PROVIDER_AUTHORITY = "com.example.shum1lov.fileprovider"
        /** The server's limit for one attachment, 50 MB. */
        internal const val MAX_ATTACHMENT_BYTES = 50L * 1024 * 1024
        /**
         * Width in pixels under which decodeThumbnail stops halving.
         */
        private const val THUMBNAIL_PX = 400

        /**
         * One emoji list per picker tab, in grid order.
         */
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

/** The name a chat is shown under: its title, or the peer's name for a direct chat, with a fallback when blank. */
internal fun Context.chatTitle(chat: ConversationSummary): String = when (chat.type) {
    "saved" -> chat.title.orEmpty().ifBlank { getString(R.string.saved_messages_title) }
    "group" -> chat.title.orEmpty().ifBlank { getString(R.string.outgoing_default_user) }
    else -> chat.peer?.username.orEmpty().ifBlank { getString(R.string.outgoing_default_user) }
}
