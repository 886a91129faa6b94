/*
 * Screen for naming a new group chat and picking friends as members, then creating it on the
 * server and opening the resulting chat. Friends load once from onCreate into the selection
 * adapter. The adapter's count callback and the name field's watcher both feed updateCreateState,
 * which decides whether the create button is enabled. createGroup runs the request in
 * lifecycleScope with isCreating set, so the button stays off until the request ends. On success
 * it replaces this screen with ChatActivity.
 */
package com.example.shum1lov

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.GroupCreateRequest
import com.example.shum1lov.data.ShumLineApi

import kotlinx.coroutines.launch

import retrofit2.HttpException

class GroupCreateActivity : AppCompatActivity() {

    private lateinit var authManager: AuthManager
    private lateinit var api: ShumLineApi
    private lateinit var etGroupName: EditText
    private lateinit var btnCreate: Button
    private lateinit var tvMembersEmpty: TextView
    private lateinit var adapter: GroupMemberSelectAdapter
    /**
     * True only while a create request is in flight, and read by updateCreateState.
     */
    private var isCreating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_create)

        authManager = AuthManager(this)
        api = ShumLineApi.create(authManager)

        etGroupName = findViewById(R.id.etGroupName)
        btnCreate = findViewById(R.id.btnCreateGroupConfirm)
        tvMembersEmpty = findViewById(R.id.tvGroupMembersEmpty)

        // The adapter reports its new selected count, which is used directly instead of being read
        // again.
        adapter = GroupMemberSelectAdapter { count -> updateCreateState(count) }

        val rv = findViewById<RecyclerView>(R.id.rvGroupMembers)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        findViewById<ImageButton>(R.id.btnBackGroup).setOnClickListener { finish() }
        btnCreate.setOnClickListener { createGroup() }

        etGroupName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Uses the default argument, which asks the adapter for the current selection
                // size.
                updateCreateState()
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        loadFriends()
    }

    private fun loadFriends() {
        lifecycleScope.launch {
            try {
                val friends = api.getFriends()
                adapter.update(friends)
                tvMembersEmpty.visibility = if (friends.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                Log.e("GROUP_CREATE", "loadFriends failed: ${e.message}")
                // On failure the empty hint is shown too, so the list looks empty and a toast
                // carries the error text.
                tvMembersEmpty.visibility = View.VISIBLE
                Toast.makeText(
                    this@GroupCreateActivity,
                    getString(R.string.error_message, e.message ?: ""),
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                // Runs after success and failure alike, so the button matches the loaded state
                // either way.
                updateCreateState()
            }
        }
    }

    /**
     * Example: a name of "  Team " trims to "Team", and with 2 members selected the button is
     * enabled. A name of only spaces, zero members or a running request disables it.
     */
    private fun updateCreateState(selectedCount: Int = adapter.selectedUserIds().size) {
        val title = etGroupName.text.toString().trim()
        btnCreate.isEnabled = !isCreating && title.isNotEmpty() && selectedCount > 0
    }

    private fun createGroup() {
        val title = etGroupName.text.toString().trim()
        val participantIds = adapter.selectedUserIds()
        // Handles calls made while the button should be off by only resyncing the button.
        if (title.isEmpty() || participantIds.isEmpty()) {
            updateCreateState()
            return
        }

        lifecycleScope.launch {
            try {
                // Disabled for the duration of the request to block duplicate creates from
                // repeated taps, and kept so while the name or selection changes.
                isCreating = true
                btnCreate.isEnabled = false
                val chat = api.createGroupChat(GroupCreateRequest(title, participantIds))
                Toast.makeText(this@GroupCreateActivity, R.string.group_create_success, Toast.LENGTH_SHORT).show()

                val intent = Intent(this@GroupCreateActivity, ChatActivity::class.java).apply {
                    putExtra("chat_id", chat.id)
                    // Falls back to the typed name when the server returns no title.
                    putExtra("peer_name", chat.title ?: title)
                    putExtra("peer_tag", "")
                    // True only for the exact type string "group"; the raw type is passed
                    // alongside it.
                    putExtra("is_group", chat.type == "group")
                    putExtra("chat_type", chat.type)
                }
                startActivity(intent)
                // Closes this screen so going back from the chat does not return to the form.
                finish()
            } catch (e: HttpException) {
                Toast.makeText(
                    this@GroupCreateActivity,
                    getString(R.string.error_code, e.code()),
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                Log.e("GROUP_CREATE", "createGroup failed: ${e.message}")
                Toast.makeText(
                    this@GroupCreateActivity,
                    getString(R.string.error_message, e.message ?: ""),
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                // Cleared in every outcome, including after finish(), so a failed request
                // re-enables the button when the name and selection still allow it.
                isCreating = false
                updateCreateState()
            }
        }
    }
}
