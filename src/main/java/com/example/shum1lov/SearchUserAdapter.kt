/*
 * Shows user search results as rows, each with a username, a relationship status line and up to
 * two action buttons picked from the user's relationship_status string. Button taps go to the
 * three callbacks passed in at construction, always with the row's bound user. The adapter never
 * changes its list in response to a tap, so a row changes state only after the caller passes a
 * fresh list to update, which swaps the list and rebinds every row.
 */
package com.example.shum1lov

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.shum1lov.data.SearchUser

/**
 * These callbacks are only invoked from button clicks bound in onBindViewHolder, each receiving
 * the user of the row that was tapped.
 */
class SearchUserAdapter(
    private val onAddFriend: (SearchUser) -> Unit,
    private val onAccept: (SearchUser) -> Unit,
    private val onDecline: (SearchUser) -> Unit
) : RecyclerView.Adapter<SearchUserAdapter.ViewHolder>() {

    /**
     * Replaced as a whole by update and read by getItemCount and onBindViewHolder, so it should
     * only change together with a notify call.
     */
    private var users = listOf<SearchUser>()

    /**
     * Looks up the five views once per inflated row so that rebinding a recycled row skips
     * repeated findViewById calls; the item layout must contain all five ids.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvTag: TextView = view.findViewById(R.id.tvTag)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
        val btnPrimary: Button = view.findViewById(R.id.btnPrimaryAction)
        val btnSecondary: Button = view.findViewById(R.id.btnSecondaryAction)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row gets its layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_user, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = users[position]
        holder.tvName.text = user.username
        // The tag view is hidden on every bind, so it never shows in this list.
        holder.tvTag.visibility = View.GONE

        // Rows are recycled, so every branch sets the visibility of both buttons; otherwise a row
        // last bound as an incoming request could keep a stray decline button.
        when (user.relationship_status) {
            "none" -> {
                holder.tvStatus.text = holder.itemView.context.getString(R.string.status_not_friends)
                holder.btnPrimary.visibility = View.VISIBLE
                holder.btnPrimary.isEnabled = true
                holder.btnPrimary.setBackgroundResource(R.drawable.bg_button_ok)
                holder.btnPrimary.text = holder.itemView.context.getString(R.string.action_add_friend)
                holder.btnPrimary.setOnClickListener { onAddFriend(user) }
                holder.btnSecondary.visibility = View.GONE
            }
            "outgoing_request" -> {
                holder.tvStatus.text = holder.itemView.context.getString(R.string.status_outgoing_request)
                holder.btnPrimary.visibility = View.VISIBLE
                // A pending request shows a disabled, muted button, so taps do nothing until the
                // status changes.
                holder.btnPrimary.isEnabled = false
                holder.btnPrimary.setBackgroundResource(R.drawable.bg_muted_dark_button)
                holder.btnPrimary.text = holder.itemView.context.getString(R.string.status_pending)
                holder.btnSecondary.visibility = View.GONE
            }
            "incoming_request" -> {
                holder.tvStatus.text = holder.itemView.context.getString(R.string.status_incoming_request)
                holder.btnPrimary.visibility = View.VISIBLE
                holder.btnPrimary.isEnabled = true
                holder.btnPrimary.setBackgroundResource(R.drawable.bg_button_ok)
                holder.btnPrimary.text = holder.itemView.context.getString(R.string.action_accept)
                holder.btnPrimary.setOnClickListener { onAccept(user) }
                // This is the only status with two buttons: accept on the primary button and
                // decline on the secondary one.
                holder.btnSecondary.visibility = View.VISIBLE
                holder.btnSecondary.setBackgroundResource(R.drawable.bg_button_cancel)
                holder.btnSecondary.text = holder.itemView.context.getString(R.string.action_decline)
                holder.btnSecondary.setOnClickListener { onDecline(user) }
            }
            "friend" -> {
                holder.tvStatus.text = holder.itemView.context.getString(R.string.status_friend)
                holder.btnPrimary.visibility = View.VISIBLE
                holder.btnPrimary.isEnabled = false
                holder.btnPrimary.setBackgroundResource(R.drawable.bg_muted_dark_button)
                holder.btnPrimary.text = holder.itemView.context.getString(R.string.status_friend)
                holder.btnSecondary.visibility = View.GONE
            }
            else -> {
                // An unrecognised status is shown as its raw string, for example "blocked", and
                // the row gets no actions.
                holder.tvStatus.text = user.relationship_status
                holder.btnPrimary.visibility = View.GONE
                holder.btnSecondary.visibility = View.GONE
            }
        }
    }

    override fun getItemCount() = users.size

    fun update(newUsers: List<SearchUser>) {
        users = newUsers
        // Every row is rebound without item animations, even if only one user changed.
        notifyDataSetChanged()
    }
}
