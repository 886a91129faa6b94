/*
 * Lists users as friend rows with an avatar letter, a name and an optional tag. Tapping a row
 * calls onChatClick, and the more button opens a menu whose remove item calls onRemoveClick.
 * update sets the users and the confirmed ids together. Only rows whose user id is in that set get
 * an enabled, fully opaque more button.
 */
package com.example.shum1lov

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.shum1lov.data.User

class FriendAdapter(
    private val onChatClick: (User) -> Unit,
    private val onRemoveClick: (User) -> Unit
) : RecyclerView.Adapter<FriendAdapter.ViewHolder>() {

    private var friends: List<User> = emptyList()
    /**
     * These are the ids that are offered the remove menu; users outside the set are still listed
     * and can still be tapped to chat.
     */
    private var confirmedFriendIds: Set<Int> = emptySet()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAvatar: TextView = view.findViewById(R.id.tvAvatar)
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvTag: TextView = view.findViewById(R.id.tvTag)
        val btnMore: ImageButton = view.findViewById(R.id.btnMore)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_friend, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = friends[position]
        holder.tvName.text = user.username
        holder.tvAvatar.text = user.username.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        // A non-blank tag "bob" shows as "@bob"; a null or blank tag gives empty text, which the
        // next line hides.
        holder.tvTag.text = user.tag?.takeIf { it.isNotBlank() }?.let { "@$it" }.orEmpty()
        holder.tvTag.visibility = if (holder.tvTag.text.isNotBlank()) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener { onChatClick(user) }

        // isConfirmed is captured at bind time; besides disabling and dimming the button, the
        // listener checks it again and returns early for unconfirmed users.
        val isConfirmed = user.id in confirmedFriendIds
        holder.btnMore.isEnabled = isConfirmed
        holder.btnMore.alpha = if (isConfirmed) 1.0f else 0.38f
        holder.btnMore.setOnClickListener {
            if (!isConfirmed) return@setOnClickListener

            val popup = PopupMenu(holder.itemView.context, holder.btnMore)
            popup.menuInflater.inflate(R.menu.menu_friend_actions, popup.menu)
            // Returns true only for the remove item, which marks the click as handled; other items
            // return false.
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_remove_friend -> {
                        onRemoveClick(user)
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }
    }

    override fun getItemCount(): Int = friends.size

    fun update(newFriends: List<User>, confirmedIds: Set<Int>) {
        friends = newFriends
        confirmedFriendIds = confirmedIds
        notifyDataSetChanged()
    }
}
