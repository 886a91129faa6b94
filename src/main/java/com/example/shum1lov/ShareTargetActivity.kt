/*
 * Receives content shared from other apps, lets the signed-in user pick one of their chats, and
 * passes the shared URIs on to the chat screen. onCreate collects the URIs into sharedUris first,
 * then checks login and emptiness; only then does loadChats fetch the chat list on the lifecycle
 * scope. showChatPicker lists readable names, and openChat builds the ChatActivity intent, which
 * carries the URIs both as an extra and as ClipData with read permission. Each branch ends with
 * finish(), so the activity does not stay behind the chat screen, the login screen or an error
 * toast.
 */
package com.example.shum1lov

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.ConversationSummary
import com.example.shum1lov.data.ShumLineApi
import kotlinx.coroutines.launch

class ShareTargetActivity : AppCompatActivity() {

    /**
     * Filled once in onCreate and read later by openChat; it is an ArrayList because
     * putParcelableArrayListExtra accepts only ArrayList.
     */
    private val sharedUris = ArrayList<Uri>()
    private lateinit var authManager: AuthManager
    private lateinit var api: ShumLineApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        authManager = AuthManager(this)
        api = ShumLineApi.create(authManager)

        sharedUris.addAll(extractSharedUris(intent))

        // A user who is not logged in is sent to LoginActivity, and the URIs already collected are
        // dropped rather than forwarded.
        if (!authManager.isLoggedIn()) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        // This is reached for a null intent, an action other than SEND or SEND_MULTIPLE, or a
        // missing EXTRA_STREAM.
        if (sharedUris.isEmpty()) {
            Toast.makeText(this, R.string.chat_file_not_supported_yet, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        loadChats()
    }

    private fun loadChats() {
        // Running on lifecycleScope ties the request to the activity, so it is cancelled if the
        // activity is destroyed. Any exception from getChats ends in the same toast and finish().
        lifecycleScope.launch {
            try {
                val chats = api.getChats()
                if (chats.isEmpty()) {
                    Toast.makeText(this@ShareTargetActivity, R.string.chat_forward_no_chats, Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    showChatPicker(chats)
                }
            } catch (e: Exception) {
                Toast.makeText(this@ShareTargetActivity, R.string.contacts_load_failed, Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun showChatPicker(chats: List<ConversationSummary>) {
        // The label depends on the chat type: groups and saved chats use their title, and other
        // chats use the peer's username. A blank value falls back to a string resource, so a group
        // with title "" shows outgoing_default_user.
        val names = chats.map { chat ->
            when (chat.type) {
                "group" -> chat.title.orEmpty().ifBlank { getString(R.string.outgoing_default_user) }
                "saved" -> chat.title.orEmpty().ifBlank { getString(R.string.saved_messages_title) }
                else -> chat.peer?.username.orEmpty().ifBlank { getString(R.string.outgoing_default_user) }
            }
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.share_target_title)
            .setItems(names) { _, which -> openChat(chats[which]) }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun openChat(chat: ConversationSummary) {
        val isGroup = chat.type == "group"
        val isSaved = chat.type == "saved"
        // These follow the same naming rules as the picker, with saved checked first; because the
        // types exclude each other, the result matches the label the user tapped.
        val peerName = when {
            isSaved -> chat.title.orEmpty().ifBlank { getString(R.string.saved_messages_title) }
            isGroup -> chat.title.orEmpty().ifBlank { getString(R.string.outgoing_default_user) }
            else -> chat.peer?.username.orEmpty().ifBlank { getString(R.string.outgoing_default_user) }
        }
        val next = Intent(this, ChatActivity::class.java).apply {
            putExtra("chat_id", chat.id)
            putExtra("peer_name", peerName)
            // Groups get an empty tag. Saved chats still pass the peer's tag if one is present.
            putExtra(
                "peer_tag",
                if (!isGroup) chat.peer?.tag.orEmpty() else ""
            )
            putExtra("chat_type", chat.type)
            putExtra("is_group", isGroup)
            // peer_id is sent only for direct chats, and is -1 when the summary has no peer.
            if (!isGroup && !isSaved) putExtra("peer_id", chat.peer?.id ?: -1)
            putParcelableArrayListExtra("shared_uris", sharedUris)
            // Read access is granted through the URIs in clipData together with
            // FLAG_GRANT_READ_URI_PERMISSION; the extras alone would not carry that access to
            // ChatActivity.
            clipData = clipDataForUris(sharedUris)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(next)
        finish()
    }

    /**
     * ACTION_SEND gives one EXTRA_STREAM and ACTION_SEND_MULTIPLE gives a list; any other action
     * or a missing extra returns an empty list. distinct() removes repeats while keeping order, so
     * [a, b, a] becomes [a, b].
     */
    private fun extractSharedUris(source: Intent?): List<Uri> {
        source ?: return emptyList()
        val uris = mutableListOf<Uri>()
        when (source.action) {
            Intent.ACTION_SEND -> {
                // From API 33 the typed overload is used; older versions fall back to the
                // deprecated untyped call.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    source.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    source.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                }
                uri?.let { uris.add(it) }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    source.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    source.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
                }
                list?.let { uris.addAll(it) }
            }
        }
        return uris.distinct()
    }

    /**
     * Returns null for an empty list. Otherwise the first URI creates the clip, with its MIME type
     * resolved through contentResolver, and each later URI is appended, so three URIs give one
     * newUri call and two addItem calls.
     */
    private fun clipDataForUris(uris: List<Uri>): ClipData? {
        val first = uris.firstOrNull() ?: return null
        return ClipData.newUri(contentResolver, "shared", first).also { clip ->
            uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        }
    }

}
