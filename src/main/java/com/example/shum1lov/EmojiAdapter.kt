/*
 * Shows emoji strings as single-TextView cells and reports the tapped emoji to onEmojiClick;
 * update replaces the whole list and redraws every cell.
 */
package com.example.shum1lov

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class EmojiAdapter(
    private val onEmojiClick: (String) -> Unit
) : RecyclerView.Adapter<EmojiAdapter.ViewHolder>() {

    private var emojis: List<String> = emptyList()

    class ViewHolder(private val textView: TextView) : RecyclerView.ViewHolder(textView) {
        // The listener is set on every bind, so a recycled view reports the emoji it shows now,
        // not one it held before.
        fun bind(emoji: String, onEmojiClick: (String) -> Unit) {
            textView.text = emoji
            textView.setOnClickListener {
                onEmojiClick(emoji)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_emoji, parent, false) as TextView
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(emojis[position], onEmojiClick)
    }

    override fun getItemCount(): Int = emojis.size

    fun update(newEmojis: List<String>) {
        emojis = newEmojis
        notifyDataSetChanged()
    }
}
