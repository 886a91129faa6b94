/*
 * Lists friends with checkboxes and keeps a set of the chosen user ids. On refresh, selections are
 * kept only for users who are still listed. Checkbox changes and row taps both go through
 * setUserSelected, which sends the new selection count to onSelectionChanged only when the set
 * actually changes. update also sends the count after pruning.
 */
package com.example.shum1lov

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.shum1lov.data.User

class GroupMemberSelectAdapter(
    private val onSelectionChanged: (Int) -> Unit
) : RecyclerView.Adapter<GroupMemberSelectAdapter.ViewHolder>() {

    private var friends: List<User> = emptyList()
    /**
     * Insertion-ordered, so selectedUserIds returns ids in the order they were picked.
     */
    private val selectedIds = linkedSetOf<Int>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAvatar: TextView = view.findViewById(R.id.tvAvatar)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvTag: TextView = view.findViewById(R.id.tvTag)
        val cbSelected: CheckBox = view.findViewById(R.id.cbSelected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_group_member_select, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = friends[position]
        holder.tvAvatar.text = user.username.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        holder.tvName.text = user.username
        holder.tvTag.text = user.tag?.takeIf { it.isNotBlank() }?.let { "@$it" }.orEmpty()
        holder.tvTag.visibility = if (holder.tvTag.text.isNotBlank()) View.VISIBLE else View.GONE

        val checked = selectedIds.contains(user.id)
        // The listener is detached before the recycled checkbox is set, otherwise setting
        // isChecked would fire the previous row's listener and change that user's selection.
        holder.cbSelected.setOnCheckedChangeListener(null)
        holder.cbSelected.isChecked = checked
        holder.cbSelected.setOnCheckedChangeListener { _, isChecked ->
            setUserSelected(user.id, isChecked)
        }
        holder.itemView.setOnClickListener {
            val nextChecked = !holder.cbSelected.isChecked
            setUserSelected(user.id, nextChecked)
            // Setting isChecked here also fires the checkbox listener, but setUserSelected then
            // finds nothing to change and sends no second callback.
            holder.cbSelected.isChecked = selectedIds.contains(user.id)
        }
    }

    override fun getItemCount(): Int = friends.size

    fun update(newFriends: List<User>) {
        friends = newFriends
        // Drops selections for users no longer listed; selected {4,7} with new ids {7,9} leaves
        // {7}.
        selectedIds.retainAll(newFriends.map { it.id }.toSet())
        notifyDataSetChanged()
        onSelectionChanged(selectedIds.size)
    }

    fun selectedUserIds(): List<Int> = selectedIds.toList()

    private fun setUserSelected(userId: Int, selected: Boolean) {
        // add and remove return false when the set already matches, which suppresses repeat
        // callbacks.
        val changed = if (selected) selectedIds.add(userId) else selectedIds.remove(userId)
        if (changed) {
            onSelectionChanged(selectedIds.size)
        }
    }
}
