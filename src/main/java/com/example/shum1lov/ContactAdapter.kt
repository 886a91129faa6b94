/*
 * Shows users in a RecyclerView, one row per user with their name. canCallUser decides each row's
 * status text and dimming, and every tap goes to onUserClick whether calling is allowed or not.
 * update swaps in a new list and redraws every row.
 */
package com.example.shum1lov

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.shum1lov.data.User

class ContactAdapter(
    private var contacts: List<User>,
    private val canCallUser: (User) -> Boolean,
    private val onUserClick: (User) -> Unit
) : RecyclerView.Adapter<ContactAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = contacts[position]
        holder.tvName.text = user.username
        // The status is empty when calling is allowed; canCallUser is evaluated twice per bind.
        holder.tvStatus.text = if (canCallUser(user)) "" else "Calls are locked until friendship is confirmed"
        holder.itemView.alpha = if (canCallUser(user)) 1f else 0.72f
        // Locked rows stay clickable, so the callback must check permission itself.
        holder.itemView.setOnClickListener { onUserClick(user) }
    }

    override fun getItemCount() = contacts.size

    /**
     * Replaces the whole list without diffing, so every visible row is rebound.
     */
    @Suppress("NotifyDataSetChanged")
    fun update(newContacts: List<User>) {
        contacts = newContacts
        notifyDataSetChanged()
    }
}
