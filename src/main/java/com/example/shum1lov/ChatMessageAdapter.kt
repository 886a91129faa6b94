/*
 * Turns a list of chat messages into a flat list of day-separator rows and message rows, and binds
 * each row kind to its own view holder. update builds the rows and a diff, then swaps items.
 * onBindViewHolder dispatches on the row type, and bindMessage fills a bubble, handing the text to
 * bindText and the files to bindAttachments. The five constructor callbacks leave actions and
 * image loading to the caller. The companion's parseServerTime serves both the day grouping and
 * each bubble's time stamp.
 */
package com.example.shum1lov

import android.text.format.Formatter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.example.shum1lov.data.ChatAttachment
import com.example.shum1lov.data.ChatMessage
import com.example.shum1lov.data.isRenderable
import com.example.shum1lov.data.isUnavailable
import com.example.shum1lov.databinding.ItemChatDaySeparatorBinding
import com.example.shum1lov.databinding.ItemChatMessageBinding
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Messages oldest first, with a day separator before the first message of each day. Rows are
 * diffed on update, so prepending an older page keeps the visible rows in place.
 */
class ChatMessageAdapter(
    private val isGroup: Boolean,
    private val onMessageLongClick: (ChatMessage) -> Unit,
    private val onCopyCode: (String) -> Unit,
    private val onOpenAttachment: (ChatAttachment, ItemChatMessageBinding) -> Unit,
    private val onLoadImage: (ChatAttachment, ImageView) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows are data classes, so equality compares every field; the diff in update relies on this
     * to decide which rows to rebind.
     */
    sealed class Item {
        data class DaySeparator(val day: String) : Item()
        data class Message(val message: ChatMessage, val replyTo: ChatMessage?) : Item()
    }

    class DayViewHolder(val binding: ItemChatDaySeparatorBinding) : RecyclerView.ViewHolder(binding.root)

    class MessageViewHolder(val binding: ItemChatMessageBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Replaced only in update, just before the diff is dispatched; every adapter callback reads
     * positions from it.
     */
    private var items: List<Item> = emptyList()

    /**
     * A separator always gets TYPE_DAY and so a DayViewHolder, which is what keeps the casts in
     * onBindViewHolder valid.
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position] is Item.DaySeparator) TYPE_DAY else TYPE_MESSAGE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_DAY) {
            DayViewHolder(ItemChatDaySeparatorBinding.inflate(inflater, parent, false))
        } else {
            MessageViewHolder(ItemChatMessageBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is Item.DaySeparator -> (holder as DayViewHolder).binding.tvDaySeparator.text = item.day
            is Item.Message -> bindMessage((holder as MessageViewHolder).binding, item)
        }
    }

    override fun getItemCount(): Int = items.size

    fun update(messages: List<ChatMessage>) {
        // Replies are resolved only against the messages passed in, so a reply to a message
        // outside the loaded list gets replyTo null and its quote stays hidden.
        val byId = messages.associateBy { it.id }
        val newItems = mutableListOf<Item>()
        var lastDay: String? = null
        messages.forEach { message ->
            val day = parseServerTime(message.created_at)?.let { dayFormat.format(it) }.orEmpty()
            // Only a change from the previous message's day adds a separator, so the input must be
            // in time order: days A, B, A would give a second A separator.
            if (day != lastDay) {
                newItems += Item.DaySeparator(day)
                lastDay = day
            }
            newItems += Item.Message(message, message.reply_to_message_id?.let { byId[it] })
        }
        val oldItems = items
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = newItems.size
            // Messages match by id, so an edited message stays the same row with changed contents;
            // separators have no id and match by their day text.
            override fun areItemsTheSame(oldPosition: Int, newPosition: Int): Boolean {
                val old = oldItems[oldPosition]
                val new = newItems[newPosition]
                return if (old is Item.Message && new is Item.Message) old.message.id == new.message.id else old == new
            }
            // Message equality includes replyTo, so a change to the quoted message also rebinds
            // the row that quotes it.
            override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = oldItems[oldPosition] == newItems[newPosition]
        })
        // items must hold the new list before dispatching, because the notify calls make
        // RecyclerView read counts and bind positions from it.
        items = newItems
        diff.dispatchUpdatesTo(this)
    }

    private fun bindMessage(binding: ItemChatMessageBinding, item: Item.Message) {
        val message = item.message
        val context = binding.root.context
        val own = message.is_outgoing

        // Own messages sit on the end side, with the outer margin moved to the start.
        binding.messageRoot.gravity = if (own) Gravity.END else Gravity.START
        (binding.messageBubble.layoutParams as LinearLayout.LayoutParams).apply {
            // Example: with a 48 px margin, an own bubble gets marginStart 48 and marginEnd 0, and
            // another's bubble the reverse; both sides are set on every bind because holders are
            // reused.
            val margin = context.resources.getDimensionPixelSize(R.dimen.chat_bubble_outer_margin)
            marginStart = if (own) margin else 0
            marginEnd = if (own) 0 else margin
        }

        // The sender name shows only on other people's messages in a group chat; its text is set
        // even while hidden.
        binding.tvSender.visibility = if (isGroup && !own) View.VISIBLE else View.GONE
        binding.tvSender.text = message.sender.username

        val replyTo = item.replyTo
        binding.tvReplyPreview.visibility = if (replyTo != null) View.VISIBLE else View.GONE
        if (replyTo != null) {
            // The quoted author is the chat_you string for one's own message, and a deleted quoted
            // message shows the deleted placeholder instead of its text.
            val replyName = if (replyTo.is_outgoing) context.getString(R.string.chat_you) else replyTo.sender.username
            val replyText = if (replyTo.deleted_at != null) context.getString(R.string.chat_message_deleted) else replyTo.text.orEmpty()
            binding.tvReplyPreview.text = context.getString(R.string.chat_reply_quote, replyName, replyText)
        }

        bindText(binding, message)
        bindAttachments(binding, message)

        val time = parseServerTime(message.created_at)?.let { timeFormat.format(it) }.orEmpty()
        // The edited suffix is dropped once a message is deleted; an unparsable time leaves an
        // empty time, with the suffix after it when edited.
        binding.tvMeta.text = if (message.edited_at != null && message.deleted_at == null) {
            "$time · изменено"
        } else {
            time
        }
        binding.tvStatus.visibility = if (own) View.VISIBLE else View.GONE
        // The status shows only on own messages, and any status other than "read" gets a single
        // tick.
        binding.tvStatus.text = if (message.status == "read") "✓✓" else "✓"

        // The listener is reset on each bind so a recycled row reports the message it now shows;
        // returning true consumes the long press.
        binding.root.setOnLongClickListener {
            onMessageLongClick(message)
            true
        }
    }

    /**
     * Text goes through the Markdown renderer; a deleted message shows its placeholder instead.
     */
    private fun bindText(binding: ItemChatMessageBinding, message: ChatMessage) {
        val text = message.text.orEmpty()
        if (message.deleted_at != null) {
            binding.tvMessage.visibility = View.VISIBLE
            binding.tvMessage.setText(R.string.chat_message_deleted)
            binding.llFormattedMessage.visibility = View.GONE
            // Views are removed because a recycled holder may still hold the renderer's views from
            // an earlier message.
            binding.llFormattedMessage.removeAllViews()
            return
        }
        binding.tvMessage.visibility = View.GONE
        // A blank text, as on a message with only attachments, hides the formatted block entirely.
        binding.llFormattedMessage.visibility = if (text.isNotBlank()) View.VISIBLE else View.GONE
        if (text.isNotBlank()) {
            val textColor = ContextCompat.getColor(binding.root.context, R.color.text_primary)
            ChatMarkdownRenderer.bind(binding.llFormattedMessage, text, textColor, onCopyCode)
        } else {
            binding.llFormattedMessage.removeAllViews()
        }
    }

    /**
     * Images become thumbnails, a file or video a row with its open button, a voice message its
     * player row, a video note its circle; an unavailable attachment shows its placeholder in the
     * file row, and one still uploading shows nothing.
     */
    private fun bindAttachments(binding: ItemChatMessageBinding, message: ChatMessage) {
        // Every container is hidden and the image strip emptied first, since the holder may be
        // reused from a message with other attachments.
        binding.llImageAttachments.visibility = View.GONE
        binding.llImageAttachments.removeAllViews()
        binding.llFileAttachment.visibility = View.GONE
        binding.llVoiceAttachment.visibility = View.GONE
        binding.flVideoNote.visibility = View.GONE
        val context = binding.root.context
        val density = context.resources.displayMetrics.density
        // A non-empty attachments list is used as is; only when it is empty does the single
        // attachment field, if non-null, take its place. The file row is one set of views, so when
        // several attachments use it, the last one bound is what shows.
        message.attachments.ifEmpty { listOfNotNull(message.attachment) }.forEach { attachment ->
            if (attachment.isUnavailable()) {
                binding.llFileAttachment.visibility = View.VISIBLE
                binding.tvFileName.setText(placeholderFor(attachment))
                binding.tvFileMeta.text = ""
                binding.btnAttachmentAction.visibility = View.GONE
                return@forEach
            }
            if (!attachment.isRenderable()) return@forEach
            when (attachment.kind) {
                "image" -> {
                    val image = ImageView(context).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setOnClickListener { onOpenAttachment(attachment, binding) }
                    }
                    // Each image is 200 by 150 dp converted with the screen density: at density
                    // 2.0 that is 400 by 300 pixels.
                    binding.llImageAttachments.addView(image, LinearLayout.LayoutParams((200 * density).toInt(), (150 * density).toInt()))
                    binding.llImageAttachments.visibility = View.VISIBLE
                    onLoadImage(attachment, image)
                }
                "voice" -> {
                    binding.llVoiceAttachment.visibility = View.VISIBLE
                    binding.wvVoiceProgress.setWaveform(attachment.waveform_json.orEmpty())
                    // Playback progress starts at zero on each bind, and a null waveform is passed
                    // as an empty string.
                    binding.wvVoiceProgress.setProgressFraction(0f)
                    binding.tvVoiceDuration.text = formatDuration(attachment.duration_ms ?: 0L)
                    binding.btnVoicePlay.setOnClickListener { onOpenAttachment(attachment, binding) }
                }
                "video_note" -> {
                    binding.flVideoNote.visibility = View.VISIBLE
                    binding.tvVideoNoteDuration.text = formatDuration(attachment.duration_ms ?: 0L)
                    binding.flVideoNote.setOnClickListener { onOpenAttachment(attachment, binding) }
                }
                else -> {
                    binding.llFileAttachment.visibility = View.VISIBLE
                    binding.tvFileName.text = attachment.original_filename.orEmpty()
                    // A missing size shows as zero bytes in the short file-size format.
                    binding.tvFileMeta.text = Formatter.formatShortFileSize(context, attachment.size_bytes ?: 0L)
                    binding.btnAttachmentAction.visibility = View.VISIBLE
                    // Only kind "video" gets the video label; every other kind not matched above
                    // is shown as a file.
                    binding.btnAttachmentAction.setText(if (attachment.kind == "video") R.string.chat_video_open else R.string.chat_file_open)
                    binding.btnAttachmentAction.setOnClickListener { onOpenAttachment(attachment, binding) }
                }
            }
        }
    }

    /**
     * A status other than "deleted" gives the generic unavailable text; only deleted attachments
     * get a placeholder naming their kind, and unknown kinds fall back to the file one.
     */
    private fun placeholderFor(attachment: ChatAttachment): Int = if (attachment.status != "deleted") {
        R.string.chat_attachment_unavailable
    } else when (attachment.kind) {
        "image" -> R.string.chat_image_deleted_placeholder
        "voice" -> R.string.chat_voice_deleted_placeholder
        "video" -> R.string.chat_video_deleted_placeholder
        "video_note" -> R.string.chat_video_note_deleted_placeholder
        else -> R.string.chat_file_deleted_placeholder
    }

    companion object {
        private const val TYPE_DAY = 0
        private const val TYPE_MESSAGE = 1

        /**
         * Day labels always use the Russian locale, while times use the device locale; both format
         * in the device's default time zone.
         */
        private val dayFormat = SimpleDateFormat("d MMMM yyyy", Locale("ru"))
        private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        /** "m:ss", as voice messages and video notes show their length. */
        fun formatDuration(ms: Long): String = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

        /**
         * Server times are ISO 8601 ("2025-03-05T12:34:56.123Z" or "+03:00"); the fraction of a
         * second is dropped, since its length varies. Unparsable values give null.
         */
        fun parseServerTime(value: String): Date? {
            // For a value ending ":56.5+03:00", drop(19) leaves ".5+03:00", and stripping the
            // fraction gives "+03:00"; a value with nothing after the seconds gets "Z" and is read
            // as UTC.
            val zone = value.drop(19).dropWhile { it == '.' || it.isDigit() }.ifEmpty { "Z" }
            return try {
                // A new formatter is built on each call; a value shorter than 19 characters or
                // otherwise malformed raises ParseException and yields null.
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value.take(19) + zone)
            } catch (e: ParseException) {
                null
            }
        }
    }
}
