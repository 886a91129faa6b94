/*
 * Binds a list of friend requests to rows showing the user chosen by displayUser, the request
 * status and one or two action buttons. The owner pushes a whole new list through update, which
 * rebinds every row, and can look up a request id by sender id. Clicks pass the row's request to
 * the owner's lambdas.
 */
package com.example.shum1lov

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.shum1lov.data.FriendRequest
import com.example.shum1lov.data.User

class FriendRequestAdapter(
    private val displayUser: (FriendRequest) -> User,
    private val primaryActionLabel: String,
    private val secondaryActionLabel: String?,
    private val onPrimaryAction: (FriendRequest) -> Unit,
    private val onSecondaryAction: ((FriendRequest) -> Unit)?
) : RecyclerView.Adapter<FriendRequestAdapter.ViewHolder>() {

    /**
     * Replaced as a whole by update and empty until the first call, so getItemCount starts at 0.
     */
    private var requests: List<FriendRequest> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_friend_request, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val request = requests[position]
        val user = displayUser(request)
        holder.tvName.text = user.username
        holder.tvTag.visibility = View.GONE
        holder.tvMeta.text = request.status

        holder.btnPrimary.text = primaryActionLabel
        holder.btnPrimary.setOnClickListener { onPrimaryAction(request) }
        // Two-button mode needs both the label and the callback; if only one is given, the row
        // uses the single-button layout. Both branches set backgrounds and visibility because a
        // recycled row keeps whatever its previous bind left.
        if (secondaryActionLabel != null && onSecondaryAction != null) {
            holder.btnPrimary.setBackgroundResource(R.drawable.bg_button_ok)
            holder.btnSecondary.visibility = View.VISIBLE
            holder.btnSecondary.setBackgroundResource(R.drawable.bg_button_cancel)
            holder.btnSecondary.text = secondaryActionLabel
            holder.btnSecondary.setOnClickListener { onSecondaryAction(request) }
        } else {
            holder.btnPrimary.setBackgroundResource(R.drawable.bg_button_cancel)
            holder.btnSecondary.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int = requests.size

    fun update(newRequests: List<FriendRequest>) {
        requests = newRequests
        notifyDataSetChanged()
    }

    /**
     * Matches on the sender only, so a request where userId is the recipient is not found. With
     * several matches the first in list order wins, and no match gives null.
     */
    fun findRequestIdForUser(userId: Int): Int? {
        return requests.firstOrNull { it.from_user.id == userId }?.id
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvTag: TextView = view.findViewById(R.id.tvTag)
        val tvMeta: TextView = view.findViewById(R.id.tvMeta)
        val btnPrimary: Button = view.findViewById(R.id.btnPrimaryAction)
        val btnSecondary: Button = view.findViewById(R.id.btnSecondaryAction)
    }
}
