/*
 * Turns conversation summaries into RecyclerView rows, each with an avatar letter, a title, a
 * subtitle and an unread badge. update replaces the whole list and redraws every row.
 * onBindViewHolder picks the title from the conversation type, and buildSubtitle builds the
 * preview line. Tapping a row passes that row's summary to onOpen.
 */
package com.example.shum1lov

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.shum1lov.data.ConversationSummary

class ConversationAdapter(
    private val onOpen: (ConversationSummary) -> Unit
) : RecyclerView.Adapter<ConversationAdapter.ViewHolder>() {

    /**
     * Only update replaces this list; it starts empty, so getItemCount is zero until the first
     * update.
     */
    private var conversations: List<ConversationSummary> = emptyList()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAvatar: TextView = view.findViewById(R.id.tvAvatar)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvSubtitle: TextView = view.findViewById(R.id.tvSubtitle)
        val tvUnread: TextView = view.findViewById(R.id.tvUnread)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_conversation, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = conversations[position]
        // "saved" and "group" rows use the stored title, and any other type uses the peer's
        // username; a null or blank value falls back to a string resource.
        val title = when (item.type) {
            "saved" -> item.title.orEmpty().ifBlank {
                holder.itemView.context.getString(R.string.saved_messages_title)
            }
            "group" -> item.title.orEmpty().ifBlank {
                holder.itemView.context.getString(R.string.outgoing_default_user)
            }
            else -> item.peer?.username.orEmpty().ifBlank {
                holder.itemView.context.getString(R.string.outgoing_default_user)
            }
        }

        // The avatar is the first non-space character in upper case, so " anna" gives "A"; an
        // empty or all-space title shows "?".
        holder.tvAvatar.text = title.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        holder.tvTitle.text = title
        holder.tvSubtitle.text = buildSubtitle(item)
        // The badge shows only for a count above zero, and its text is capped, so 150 unread shows
        // "99".
        holder.tvUnread.visibility = if (item.unread_count > 0) View.VISIBLE else View.GONE
        holder.tvUnread.text = item.unread_count.coerceAtMost(99).toString()
        holder.itemView.setOnClickListener { onOpen(item) }
    }

    override fun getItemCount(): Int = conversations.size

    fun update(newConversations: List<ConversationSummary>) {
        conversations = newConversations
        notifyDataSetChanged()
    }

    /**
     * The preview is the last message's text if it is non-blank, otherwise a label for the media
     * type, with unknown types giving an empty string. Groups put the member count first, with a
     * missing count read as 0, so 5 members and "hi" gives "5 участников, hi". Other types turn a
     * blank preview into a single space.
     */
    private fun buildSubtitle(item: ConversationSummary): String {
        val previewText = item.last_message?.text
            .orEmpty()
            .ifBlank {
                when (item.last_message?.type.orEmpty()) {
                    "image" -> "Фото"
                    "voice" -> "Голосовое"
                    "video" -> "Видео"
                    "video_note" -> "Кружок"
                    else -> ""
                }
            }

        return when (item.type) {
            "saved" -> previewText.ifBlank { " " }
            "group" -> {
                val count = item.members_count ?: 0
                if (previewText.isNotBlank()) {
                    "$count участников, $previewText"
                } else {
                    "$count участников"
                }
            }
            else -> previewText.ifBlank { " " }
        }
    }
}
