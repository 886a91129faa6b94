/*
 * Runs the main screen after sign-in: friends, friend requests, user search and the chat list,
 * each loaded by its own api call in the lifecycle scope and shown through its adapter. onResume
 * reloads the lists and starts a 3-second poll for ringing calls across every logged-in profile,
 * and onPause stops it. Request actions go through confirm and runRequestAction, which reload
 * whatever the action may change. A chat opens by starting ChatActivity with its id and peer
 * extras. The api and authManager fields are rebuilt when another server profile is chosen.
 */
package com.example.shum1lov

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.CallSession
import com.example.shum1lov.data.ConversationSummary
import com.example.shum1lov.data.DirectChatRequest
import com.example.shum1lov.data.FriendRequestCreateRequest
import com.example.shum1lov.data.SearchUser
import com.example.shum1lov.data.ShumLineApi
import com.example.shum1lov.data.User
import com.example.shum1lov.databinding.ActivityContactsBinding
import com.google.gson.Gson
import kotlinx.coroutines.launch

class ContactsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityContactsBinding
    private lateinit var authManager: AuthManager
    /**
     * Reassigned after a server switch; each load reads whatever value is current when it runs.
     */
    internal lateinit var api: ShumLineApi

    private lateinit var friendAdapter: FriendAdapter
    private lateinit var incomingAdapter: FriendRequestAdapter
    private lateinit var outgoingAdapter: FriendRequestAdapter
    private lateinit var searchAdapter: SearchUserAdapter
    private lateinit var chatAdapter: ConversationAdapter

    /**
     * The unfiltered list from the last successful loadChats; setChatFilter filters it without a
     * new request.
     */
    private var allChats: List<ConversationSummary> = emptyList()
    /**
     * Kept so that loadChats and onCreate reapply the filter last chosen.
     */
    private var chatFilter = "all"
    // The query of the search on screen; null until a search has run.
    private var lastSearchQuery: String? = null
    private val callPollHandler = Handler(Looper.getMainLooper())
    /**
     * One client per polled profile, created on its first poll and reused by later ones.
     */
    private val callApis = mutableMapOf<ServerConfig.Profile, ShumLineApi>()
    // Ringing calls already shown, as "profile:id", so each opens the incoming screen once.
    private val shownCalls = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // authManager must exist before api, which is built from it, and before the profile header
        // reads the stored user.
        authManager = AuthManager(this)
        api = ShumLineApi.create(authManager)
        binding = ActivityContactsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvProfileName.text = authManager.getUsername()
        // A blank tag shows the unknown-tag text; otherwise the tag is prefixed, so abc shows as
        // @abc.
        binding.tvProfileTag.text = authManager.getTag().takeIf { it.isNotBlank() }?.let { "@$it" }
            ?: getString(R.string.profile_tag_unknown)

        friendAdapter = FriendAdapter(
            onChatClick = { openDirectChat(it) },
            onRemoveClick = { confirmRemoveFriend(it) }
        )
        // Incoming rows show the sender; accepting runs at once, while declining asks first.
        incomingAdapter = FriendRequestAdapter(
            displayUser = { it.from_user },
            primaryActionLabel = getString(R.string.action_accept),
            secondaryActionLabel = getString(R.string.action_decline),
            onPrimaryAction = { acceptRequest(it.id) },
            onSecondaryAction = { confirmDeclineRequest(it.id, it.from_user.username) }
        )
        // Outgoing rows show the recipient and offer only cancel, which asks first.
        outgoingAdapter = FriendRequestAdapter(
            displayUser = { it.to_user },
            primaryActionLabel = getString(R.string.action_cancel_request),
            secondaryActionLabel = null,
            onPrimaryAction = { confirmCancelRequest(it.id, it.to_user.username) },
            onSecondaryAction = null
        )
        // Accept and decline from a search row act on the matching incoming request, which
        // withIncomingRequest looks up.
        searchAdapter = SearchUserAdapter(
            onAddFriend = { sendFriendRequest(it) },
            onAccept = { user -> withIncomingRequest(user) { acceptRequest(it) } },
            onDecline = { user -> withIncomingRequest(user) { confirmDeclineRequest(it, user.username) } }
        )
        chatAdapter = ConversationAdapter { openChat(it) }
        binding.rvIncomingRequests.adapter = incomingAdapter
        binding.rvOutgoingRequests.adapter = outgoingAdapter
        binding.rvSearchResults.adapter = searchAdapter
        binding.rvChats.adapter = chatAdapter

        binding.btnSearch.setOnClickListener {
            // The query is trimmed, so whitespace alone counts as empty and sends no request.
            val query = binding.etUserSearch.text.toString().trim()
            if (query.isEmpty()) {
                Toast.makeText(this, R.string.contacts_enter_search_query, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            runSearch(query)
        }

        binding.btnChatFilterAll.setOnClickListener { setChatFilter("all") }
        binding.btnChatFilterDirect.setOnClickListener { setChatFilter("direct") }
        binding.btnChatFilterGroups.setOnClickListener { setChatFilter("group") }
        binding.btnToggleChats.setOnClickListener {
            // The new state follows the list's current visibility, and the filter row hides or
            // shows with it.
            val collapse = binding.rvChats.visibility == View.VISIBLE
            binding.btnToggleChats.setText(if (collapse) R.string.chats_expand else R.string.chats_collapse)
            binding.chatFilterScroller.visibility = if (collapse) View.GONE else View.VISIBLE
            binding.rvChats.visibility = if (collapse) View.GONE else View.VISIBLE
            // The empty text shows only when expanding onto an empty list.
            binding.tvChatsEmpty.visibility =
                if (!collapse && chatAdapter.itemCount == 0) View.VISIBLE else View.GONE
        }
        binding.btnToggleFriends.setOnClickListener {
            val collapse = binding.rvFriends.visibility == View.VISIBLE
            binding.btnToggleFriends.setText(if (collapse) R.string.friends_expand else R.string.friends_collapse)
            binding.rvFriends.visibility = if (collapse) View.GONE else View.VISIBLE
            // As with chats, the empty text shows only when expanding onto no friends.
            binding.tvFriendsEmpty.visibility =
                if (!collapse && friendAdapter.itemCount == 0) View.VISIBLE else View.GONE
        }

        binding.btnSavedMessages.setOnClickListener { openSavedMessages() }
        binding.btnCreateGroup.setOnClickListener {
            startActivity(Intent(this, GroupCreateActivity::class.java))
        }
        binding.btnLogout.setOnClickListener { confirmLogout() }
        binding.btnToggleTheme.setOnClickListener {
            ThemeManager.toggleTheme(this)
            // The activity is recreated after the toggle so the screen is rebuilt under the new
            // theme.
            recreate()
        }
        binding.btnCheckUpdates.setOnClickListener {
            // The button passes force = true, unlike the default call at the end of onCreate.
            AppUpdateManager.checkForUpdates(this, api, force = true)
        }
        binding.btnServerSelect.setOnClickListener { showServerSelectDialog() }

        // Runs before any chats are loaded, so the filter buttons get their styles and the empty
        // text its wording right away.
        setChatFilter(chatFilter)
        AppUpdateManager.checkForUpdates(this, api)
    }

    override fun onResume() {
        super.onResume()
        // Each return to the screen reloads all three lists, so changes made on other screens show
        // up.
        loadFriends()
        loadRequests()
        loadChats()
        // Posting here and removing in onPause keeps the poll running only while the screen is
        // resumed.
        callPollHandler.post(callPollRunnable)
    }

    override fun onPause() {
        super.onPause()
        callPollHandler.removeCallbacks(callPollRunnable)
    }

    /** Polls every logged-in profile for calls ringing for its user while the screen is shown. */
    private val callPollRunnable = object : Runnable {
        override fun run() {
            // Each profile is polled in its own coroutine; the next run is scheduled after 3000 ms
            // without waiting for them, so a slow reply can overlap the next poll.
            authManager.loggedInProfiles().forEach { profile ->
                lifecycleScope.launch {
                    try {
                        val api = callApis.getOrPut(profile) { ShumLineApi.create(authManager, profile) }
                        // A null body makes Gson return null, which orEmpty turns into no calls.
                        val calls = Gson().fromJson(api.getActiveCalls().body(), Array<CallSession>::class.java).orEmpty()
                        calls.filter {
                            // shownCalls.add returns false for a key already present, so the
                            // filter both records a call and drops repeats. Nothing here removes
                            // keys, so a call opens the incoming screen at most once per activity
                            // instance.
                            it.status == "ringing" && it.receiver.username == authManager.getUsername(profile) &&
                                shownCalls.add("${profile.value}:${it.id}")
                        }.forEach { call ->
                            val callProfile = ServerConfig.profileFromEndpoint(call.server_profile, call.server_host) ?: profile
                            // The call's own server profile, taken from its profile and host
                            // fields, is passed on; if profileFromEndpoint gives null, the polled
                            // profile is used instead.
                            startActivity(Intent(this@ContactsActivity, IncomingCallActivity::class.java)
                                .putExtra("CALL_ID", call.id)
                                .putExtra("CALLER_NAME", call.caller.username)
                                .putExtra("CALL_SERVER_PROFILE", callProfile.value))
                        }
                    } catch (e: Exception) {
                        // A failure for one profile is logged and skipped; the other profiles and
                        // the next poll go on.
                        Log.e("CONTACTS", "getActiveCalls failed: ${e.message}")
                    }
                }
            }
            callPollHandler.postDelayed(this, 3000)
        }
    }

    internal fun loadFriends() {
        lifecycleScope.launch {
            try {
                val friends = api.getFriends()
                // Everyone getFriends returns is a confirmed friend, so all of them get the menu.
                friendAdapter.update(friends, friends.map { it.id }.toSet())
                // rvFriends is a plain LinearLayout, so the adapter's rows are made and bound by
                // hand.
                binding.rvFriends.removeAllViews()
                // View type 0 is passed for every row; the old rows were removed first, so a
                // reload does not append duplicates.
                for (position in 0 until friendAdapter.itemCount) {
                    val holder = friendAdapter.onCreateViewHolder(binding.rvFriends, 0)
                    friendAdapter.onBindViewHolder(holder, position)
                    binding.rvFriends.addView(holder.itemView)
                }
                // The title carries the friend count even while the list is collapsed.
                binding.tvFriendsTitle.text = getString(R.string.friends_section_title_count, friends.size)
                binding.tvFriendsEmpty.visibility =
                    if (friends.isEmpty() && binding.rvFriends.visibility == View.VISIBLE) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                // If getFriends fails, the shown rows and title keep their previous state and a
                // toast reports the failure.
                Log.e("CONTACTS", "loadFriends failed: ${e.message}")
                Toast.makeText(this@ContactsActivity, R.string.friends_load_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadRequests() {
        lifecycleScope.launch {
            try {
                // The two lists are fetched one after the other; if either request fails, neither
                // adapter is updated.
                val incoming = api.getIncomingFriendRequests()
                val outgoing = api.getOutgoingFriendRequests()
                incomingAdapter.update(incoming)
                outgoingAdapter.update(outgoing)
                binding.tvIncomingEmpty.visibility = if (incoming.isEmpty()) View.VISIBLE else View.GONE
                binding.tvOutgoingEmpty.visibility = if (outgoing.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                Log.e("CONTACTS", "loadRequests failed: ${e.message}")
                Toast.makeText(this@ContactsActivity, R.string.requests_load_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadChats() {
        lifecycleScope.launch {
            try {
                // allChats is replaced only on success, and the current filter is then reapplied
                // to it.
                allChats = api.getChats()
                setChatFilter(chatFilter)
            } catch (e: Exception) {
                Log.e("CONTACTS", "loadChats failed: ${e.message}")
                Toast.makeText(this@ContactsActivity, R.string.contacts_load_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * filter is "all" or the chat type shown: "direct" or "group".
     */
    private fun setChatFilter(filter: String) {
        chatFilter = filter
        // Example: filter "direct" keeps chats whose type is "direct"; any other type, such as
        // "saved", appears only under "all".
        val chats = if (filter == "all") allChats else allChats.filter { it.type == filter }
        chatAdapter.update(chats)
        binding.tvChatsEmpty.setText(
            when (filter) {
                "direct" -> R.string.chats_empty_direct
                "group" -> R.string.chats_empty_groups
                else -> R.string.chats_empty
            }
        )
        // The empty text shows only while the list is expanded.
        binding.tvChatsEmpty.visibility =
            if (chats.isEmpty() && binding.rvChats.visibility == View.VISIBLE) View.VISIBLE else View.GONE
        // Each call restyles all three buttons, so only the one matching filter looks active.
        styleFilterButton(binding.btnChatFilterAll, filter == "all")
        styleFilterButton(binding.btnChatFilterDirect, filter == "direct")
        styleFilterButton(binding.btnChatFilterGroups, filter == "group")
    }

    private fun styleFilterButton(button: Button, active: Boolean) {
        button.setBackgroundResource(if (active) R.drawable.bg_primary_button else R.drawable.bg_action_chip)
        button.setTextColor(ContextCompat.getColor(this, if (active) R.color.white else R.color.chip_text))
    }

    private fun runSearch(query: String) {
        lifecycleScope.launch {
            try {
                val users = api.searchUsers(query)
                // The query is stored only after a successful search, so a failed search is never
                // rerun later.
                lastSearchQuery = query
                searchAdapter.update(users)
                // An empty result hides the list and shows the empty text in its place.
                binding.rvSearchResults.visibility = if (users.isEmpty()) View.GONE else View.VISIBLE
                binding.tvSearchEmpty.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                Log.e("CONTACTS", "search failed: ${e.message}")
                Toast.makeText(
                    this@ContactsActivity,
                    getString(R.string.error_message, e.message.orEmpty()),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    internal fun rerunSearchIfNeeded() {
        // Does nothing until a search has succeeded; otherwise it repeats the last query so the
        // result rows are refreshed.
        lastSearchQuery?.let { runSearch(it) }
    }

    private fun sendFriendRequest(user: SearchUser) {
        lifecycleScope.launch {
            try {
                api.sendFriendRequest(FriendRequestCreateRequest(user.id))
                Toast.makeText(this@ContactsActivity, R.string.friend_request_sent, Toast.LENGTH_SHORT).show()
                // After sending, the outgoing list and any shown search results are refreshed.
                loadRequests()
                rerunSearchIfNeeded()
            } catch (e: Exception) {
                Log.e("FRIENDS", "sendFriendRequest failed: ${e.message}")
                Toast.makeText(
                    this@ContactsActivity,
                    getString(R.string.error_message, e.message.orEmpty()),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * A search row knows only the user, so the request id comes from the incoming list.
     */
    private fun withIncomingRequest(user: SearchUser, action: (Int) -> Unit) {
        // Null when the loaded incoming list holds no request from this user.
        val requestId = incomingAdapter.findRequestIdForUser(user.id)
        if (requestId == null) {
            Toast.makeText(this, R.string.request_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        action(requestId)
    }

    private fun acceptRequest(requestId: Int) {
        // Accepting needs no confirmation, unlike declining and cancelling.
        runRequestAction(R.string.request_accepted) { api.acceptFriendRequest(requestId) }
    }

    private fun confirmDeclineRequest(requestId: Int, username: String) {
        confirm(
            R.string.request_decline_confirm_title,
            getString(R.string.request_decline_confirm_message, username),
            R.string.action_decline
        ) {
            // Runs only when the decline button in the dialog is pressed.
            runRequestAction(R.string.request_declined) { api.declineFriendRequest(requestId) }
        }
    }

    private fun confirmCancelRequest(requestId: Int, username: String) {
        confirm(
            R.string.request_cancel_confirm_title,
            getString(R.string.request_cancel_confirm_message, username),
            R.string.action_cancel_request
        ) {
            runRequestAction(R.string.request_cancelled) { api.cancelFriendRequest(requestId) }
        }
    }

    /**
     * After the server accepts the action, the friends and requests are reloaded and a visible
     * search is rerun, since each may have changed.
     */
    private fun runRequestAction(doneMessage: Int, call: suspend () -> Any) {
        // The call's result is ignored; an exception from it skips the reloads and shows its
        // message in a toast.
        lifecycleScope.launch {
            try {
                call()
                Toast.makeText(this@ContactsActivity, doneMessage, Toast.LENGTH_SHORT).show()
                loadFriends()
                loadRequests()
                rerunSearchIfNeeded()
            } catch (e: Exception) {
                Log.e("FRIENDS", "request action failed: ${e.message}")
                Toast.makeText(
                    this@ContactsActivity,
                    getString(R.string.error_message, e.message.orEmpty()),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun confirmRemoveFriend(user: User) {
        confirm(
            R.string.friend_remove_confirm_title,
            getString(R.string.friend_remove_confirm_message, user.username),
            R.string.action_remove
        ) {
            // Runs only after confirmation, with removeFriend started in the lifecycle scope.
            lifecycleScope.launch { removeFriend(user) }
        }
    }

    private fun confirmLogout() {
        confirm(
            R.string.logout_confirm_title,
            getString(R.string.logout_confirm_message),
            R.string.action_logout
        ) {
            // The stored session is cleared before the login screen starts, and finish takes this
            // screen off the back stack.
            authManager.clear()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun confirm(title: Int, message: String, positive: Int, onConfirm: () -> Unit) {
        // The negative button only dismisses; onConfirm runs from the positive button alone.
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(positive) { _, _ -> onConfirm() }
            .create()
        // Styling runs in the show listener, once the dialog is shown and its buttons exist.
        dialog.setOnShowListener { UiDialogStyler.applyOkCancel(dialog) }
        dialog.show()
    }

    private fun openDirectChat(user: User) {
        lifecycleScope.launch {
            try {
                // Only the chat id comes from the server's reply; the other extras come from the
                // friend row.
                val chat = api.createDirectChat(DirectChatRequest(user.id))
                val intent = Intent(this@ContactsActivity, ChatActivity::class.java).apply {
                    putExtra("chat_id", chat.id)
                    putExtra("peer_name", user.username)
                    putExtra("peer_tag", user.tag.orEmpty())
                    putExtra("peer_id", user.id)
                    putExtra("chat_type", "direct")
                    putExtra("is_group", false)
                }
                startActivity(intent)
            } catch (e: Exception) {
                Log.e("CONTACTS", "createDirectChat failed: ${e.message}")
                Toast.makeText(
                    this@ContactsActivity,
                    getString(R.string.error_message, e.message.orEmpty()),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Passes the same extras as ShareTargetActivity.openChat, without shared files.
     */
    private fun openChat(chat: ConversationSummary) {
        val isGroup = chat.type == "group"
        val isSaved = chat.type == "saved"
        val intent = Intent(this, ChatActivity::class.java).apply {
            putExtra("chat_id", chat.id)
            putExtra("peer_name", chatTitle(chat))
            // Groups get an empty peer_tag; for other chats, a missing peer or tag also gives an
            // empty one.
            putExtra("peer_tag", if (!isGroup) chat.peer?.tag.orEmpty() else "")
            putExtra("chat_type", chat.type)
            putExtra("is_group", isGroup)
            // peer_id is set only for chats that are neither group nor saved, with -1 when the
            // summary has no peer.
            if (!isGroup && !isSaved) putExtra("peer_id", chat.peer?.id ?: -1)
        }
        startActivity(intent)
    }

    private fun openSavedMessages() {
        lifecycleScope.launch {
            try {
                // The returned summary goes through openChat like any listed chat, which sets its
                // extras.
                val chat = api.getOrCreateSavedChat()
                openChat(chat)
            } catch (e: Exception) {
                Log.e("CONTACTS", "getOrCreateSavedChat failed: ${e.message}")
                Toast.makeText(this@ContactsActivity, R.string.saved_messages_open_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showServerSelectDialog() {
        // Same dialog as LoginActivity's: the index chosen maps straight back into the entries.
        val profiles = ServerConfig.Profile.entries.toTypedArray()
        val labels = profiles.map { it.title }.toTypedArray()
        val activeProfile = ServerConfig.getActiveProfile(this)
        // If the active profile is not among the entries, indexOf gives -1 and the first entry is
        // checked.
        val checked = profiles.indexOf(activeProfile).coerceAtLeast(0)
        // Updated by each tap in the list and read only when Apply is pressed.
        var selected = checked

        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.server_select)
            .setSingleChoiceItems(labels, checked) { _, which -> selected = which }
            .setNegativeButton(R.string.action_cancel, null)
            .setPositiveButton(R.string.action_apply) { _, _ ->
                val newProfile = profiles[selected]
                // Choosing the current profile again changes nothing.
                if (newProfile == activeProfile) return@setPositiveButton

                ServerConfig.setActiveProfile(this, newProfile)
                // Both are rebuilt after setActiveProfile, so they are created while the new
                // profile is active.
                authManager = AuthManager(this)
                api = ShumLineApi.create(authManager)

                // A stored session for the new profile reloads this screen for it; otherwise the
                // user signs in there.
                if (authManager.isLoggedIn()) {
                    // recreate runs onCreate again, so the header, adapters and lists are set up
                    // for the new profile.
                    recreate()
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.server_switched_restart_login, newProfile.title),
                        Toast.LENGTH_SHORT
                    ).show()
                    startActivity(Intent(this, LoginActivity::class.java))
                    // finish removes this screen, so Back from the login screen does not return to
                    // it.
                    finish()
                }
            }
            .create()
        dialog.setOnShowListener { UiDialogStyler.applyOkCancel(dialog) }
        dialog.show()
    }
}
