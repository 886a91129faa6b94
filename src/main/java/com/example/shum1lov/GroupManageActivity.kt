/*
 * Lets the user rename a group and change its membership, then sends those edits to the server.
 * onCreate reads the group id from the intent, wires the views and calls loadData, which merges
 * the user's friends with the current group members into one sorted list for
 * GroupManageMemberAdapter. Title edits and the adapter's change callback both call
 * updateSaveState, which enables Save only when the trimmed title is non-empty and there is
 * something pending to change. Saving sends a rename, then additions, then removals in sequence
 * and reloads on success, while leaving the group closes the screen once the server confirms.
 */
package com.example.shum1lov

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
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.shum1lov.data.AuthManager
import com.example.shum1lov.data.GroupMembersAddRequest
import com.example.shum1lov.data.GroupUpdateRequest
import com.example.shum1lov.data.ShumLineApi
import com.example.shum1lov.data.User
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.Locale

class GroupManageActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_GROUP_ID = "extra_group_id"
    }

    private lateinit var authManager: AuthManager
    private lateinit var api: ShumLineApi
    private lateinit var adapter: GroupManageMemberAdapter

    private lateinit var etTitle: EditText
    private lateinit var btnSave: Button
    private lateinit var btnLeave: Button
    private lateinit var tvEmpty: TextView

    /**
     * -1 marks a missing extra; onCreate finishes at once in that case, so every later network
     * call uses a real id.
     */
    private var groupId: Int = -1
    /**
     * Title as last loaded or successfully renamed on the server; the baseline that
     * updateSaveState and saveChanges compare the trimmed field against.
     */
    private var originalTitle: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_manage)

        groupId = intent.getIntExtra(EXTRA_GROUP_ID, -1)
        if (groupId == -1) {
            Toast.makeText(this, R.string.group_invalid_id, Toast.LENGTH_SHORT).show()
            finish()
            // finish() does not stop onCreate, so the return keeps the views and listeners from
            // being set up on a screen that is closing.
            return
        }

        authManager = AuthManager(this)
        api = ShumLineApi.create(authManager)

        etTitle = findViewById(R.id.etManageGroupTitle)
        btnSave = findViewById(R.id.btnSaveManageGroup)
        btnLeave = findViewById(R.id.btnLeaveManageGroup)
        tvEmpty = findViewById(R.id.tvManageMembersEmpty)

        // Runs whenever the adapter reports a change, so Save tracks pending member selections as
        // well as title edits.
        adapter = GroupManageMemberAdapter {
            updateSaveState()
        }

        val rv = findViewById<RecyclerView>(R.id.rvManageMembers)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        val btnBack = findViewById<ImageButton>(R.id.btnBackManageGroup)
        btnBack.setOnClickListener { finish() }

        btnSave.setOnClickListener { confirmSaveChangesIfNeeded() }
        btnLeave.setOnClickListener { confirmLeaveGroup() }

        etTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = updateSaveState()
            override fun afterTextChanged(s: Editable?) = Unit
        })

        loadData()
    }

    private fun confirmSaveChangesIfNeeded() {
        // Only removals need confirmation: with two members marked for removal the dialog shows 2
        // and saving runs only from the positive button, while additions or a rename alone save
        // directly.
        val removeCount = adapter.getRemoveIds().size
        if (removeCount == 0) {
            saveChanges()
            return
        }

        val d = AlertDialog.Builder(this)
            .setTitle(R.string.group_remove_members_confirm_title)
            .setMessage(getString(R.string.group_remove_members_confirm_message, removeCount))
            .setPositiveButton(R.string.action_remove) { _, _ ->
                saveChanges()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .create()

        d.setOnShowListener { UiDialogStyler.applyOkCancel(d) }
        d.show()
    }

    /**
     * Also reruns after each successful save, which resets originalTitle and the list from the
     * server. Failure of either request shows the error and closes the screen, so partial data is
     * never shown.
     */
    private fun loadData() {
        lifecycleScope.launch {
            try {
                val friends = api.getFriends()
                val details = api.getGroupDetails(groupId)
                originalTitle = details.title
                etTitle.setText(details.title)

                val memberIds = details.members.map { it.user.id }.toSet()
                // Role is compared in lowercase, so "Owner" and "OWNER" both count as owners.
                val ownerIds = details.members.filter { it.role.lowercase(Locale.ROOT) == "owner" }.map { it.user.id }.toSet()

                // Friends first, then group members overwrite/extend the map
                val usersMap = LinkedHashMap<Int, User>()
                // Members are written second, so a member's user object replaces a friend entry
                // with the same id; friends {1,2} and members {2,3} give users 1, 2 and 3, with
                // user 2 taken from the group details.
                friends.forEach { usersMap[it.id] = it }
                details.members.forEach { usersMap[it.user.id] = it.user }

                // Friends who are not members get an item with the member flag false, making them
                // candidates to add.
                val items = usersMap.values.map { user ->
                    GroupManageMemberItem(
                        user,
                        memberIds.contains(user.id),
                        ownerIds.contains(user.id)
                    )
                }.sortedBy { it.user.username.lowercase(Locale.ROOT) }

                adapter.update(items)
                // The empty text shows only when there are no friends and no members at all.
                tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                updateSaveState()
            } catch (e: Exception) {
                Log.e("GROUP_MANAGE", "loadData failed: ${e.message}")
                Toast.makeText(this@GroupManageActivity, getString(R.string.error_message, e.message ?: ""), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    private fun saveChanges() {
        // Trimmed, so a title made only of spaces counts as empty and is rejected.
        val newTitle = etTitle.text?.toString()?.trim().orEmpty()
        if (newTitle.isEmpty()) {
            Toast.makeText(this, R.string.group_name_required, Toast.LENGTH_SHORT).show()
            return
        }

        // Ids are read before the coroutine starts, so selections changed while requests run do
        // not alter this save.
        val addIds = adapter.getAddIds()
        val removeIds = adapter.getRemoveIds()
        val titleChanged = newTitle != originalTitle

        if (!titleChanged && addIds.isEmpty() && removeIds.isEmpty()) {
            return
        }

        lifecycleScope.launch {
            try {
                // Disabled while requests run to block a second concurrent save; the finally block
                // recomputes it.
                btnSave.isEnabled = false

                if (titleChanged) {
                    api.updateGroup(groupId, GroupUpdateRequest(newTitle))
                    // Updated right away, so if a later step fails, a retry does not send the
                    // rename again.
                    originalTitle = newTitle
                }

                if (addIds.isNotEmpty()) {
                    api.addGroupMembers(groupId, GroupMembersAddRequest(addIds))
                }

                // One request per id; the first non-success response throws, skipping the
                // remaining removals and the reload, while steps already done stay applied on the
                // server.
                removeIds.forEach { memberId ->
                    val deleteResponse = api.removeGroupMember(groupId, memberId)
                    if (!deleteResponse.isSuccessful) {
                        throw IllegalStateException("removeGroupMember HTTP ${deleteResponse.code()}")
                    }
                }

                Toast.makeText(this@GroupManageActivity, R.string.group_manage_saved, Toast.LENGTH_SHORT).show()
                // Reloads so the member flags and originalTitle match what the server now holds.
                loadData()
            } catch (e: HttpException) {
                // Retrofit raises HttpException for non-2xx replies on calls that return a body;
                // removal failures arrive as the IllegalStateException instead and reach the
                // generic branch.
                Toast.makeText(this@GroupManageActivity, getString(R.string.error_code, e.code()), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e("GROUP_MANAGE", "saveChanges failed: ${e.message}")
                Toast.makeText(this@GroupManageActivity, getString(R.string.error_message, e.message ?: ""), Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success and failure alike, re-enabling Save whenever the title and
                // pending changes still allow it.
                updateSaveState()
            }
        }
    }

    private fun updateSaveState() {
        val title = etTitle.text?.toString()?.trim().orEmpty()
        val hasChanges = title != originalTitle || adapter.getAddIds().isNotEmpty() || adapter.getRemoveIds().isNotEmpty()
        btnSave.isEnabled = title.isNotEmpty() && hasChanges
    }

    private fun confirmLeaveGroup() {
        val d = AlertDialog.Builder(this)
            .setTitle(R.string.group_leave_button)
            .setMessage(R.string.group_leave_confirm_message)
            .setPositiveButton(R.string.group_leave_button) { _, _ ->
                leaveGroup()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .create()

        d.setOnShowListener { UiDialogStyler.applyOkCancel(d) }
        d.show()
    }

    private fun leaveGroup() {
        lifecycleScope.launch {
            try {
                val response = api.leaveGroup(groupId)
                // A reply with ok false keeps the screen open with a failure message; only a
                // confirmed leave finishes the activity.
                if (!response.ok) {
                    Toast.makeText(this@GroupManageActivity, R.string.group_leave_failed, Toast.LENGTH_SHORT).show()
                    return@launch
                }

                Toast.makeText(this@GroupManageActivity, R.string.group_leave_success, Toast.LENGTH_SHORT).show()
                finish()
            } catch (e: HttpException) {
                Toast.makeText(this@GroupManageActivity, getString(R.string.error_code, e.code()), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e("GROUP_MANAGE", "leaveGroup failed: ${e.message}")
                Toast.makeText(this@GroupManageActivity, getString(R.string.error_message, e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
