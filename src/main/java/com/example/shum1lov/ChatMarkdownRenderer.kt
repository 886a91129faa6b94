/*
 * Turns a chat message written in Markdown into a vertical stack of Android views. parse splits
 * the source into Section values: commonmark renders ordinary blocks to HTML, while fenced blocks
 * and one-line triple-backtick spans become Code sections. bind then clears a LinearLayout and
 * builds one view per section, in order. A rich-text section becomes a selectable TextView with
 * clickable links. A code section becomes a fixed-width card with a language header, a copy button
 * and a horizontally scrolling body. The parser and renderer are single object-level instances
 * shared by every call.
 */
package com.example.shum1lov

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import org.commonmark.node.FencedCodeBlock
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

object ChatMarkdownRenderer {
    /**
     * Sealed, so the when in bind must handle both kinds and needs no else branch.
     */
    sealed class Section {
        /**
         * html is a fragment produced by the renderer below or by the escaped fallback in
         * parseCommonMark.
         */
        data class RichText(val html: String) : Section()

        /**
         * language is empty for one-line fences; content has no trailing newlines.
         */
        data class Code(
            val language: String,
            val content: String
        ) : Section()
    }

    private val parser = Parser.builder().build()
    /**
     * escapeHtml shows raw HTML typed in a message as literal text rather than markup. softbreak
     * "<br>" keeps single newlines as visible line breaks instead of spaces.
     */
    private val htmlRenderer = HtmlRenderer.builder()
        .escapeHtml(true)
        .sanitizeUrls(true)
        .softbreak("<br>")
        .build()
    /**
     * Three backticks, then one or more characters that are neither a backtick nor a newline, then
     * three backticks. This lets ```ls -la``` count as a code block even in the middle of a
     * sentence.
     */
    private val compactFence = Regex("```([^`\\n]+)```")

    /**
     * If any one-line fence exists, the source is cut around the matches and each gap is parsed
     * separately. For example, "run ```ls``` now" matches indices 4..11 and yields the parse of
     * "run ", then Code("", "ls"), then the parse of " now". A list or paragraph that spans a
     * fence is therefore split into separate sections.
     */
    internal fun parse(source: String): List<Section> {
        val compactFenceMatches = compactFence.findAll(source).toList()
        if (compactFenceMatches.isNotEmpty()) {
            val sections = mutableListOf<Section>()
            var cursor = 0
            compactFenceMatches.forEach { match ->
                if (match.range.first > cursor) {
                    sections += parseCommonMark(source.substring(cursor, match.range.first))
                }
                // Inner spaces are kept, so "``` ls ```" copies " ls ".
                sections += Section.Code(language = "", content = match.groupValues[1].trim('\n'))
                // range.last is inclusive, so the cursor moves to just past the closing backticks.
                cursor = match.range.last + 1
            }
            if (cursor < source.length) {
                sections += parseCommonMark(source.substring(cursor))
            }
            return sections
        }

        return parseCommonMark(source)
    }

    /**
     * Walks only the document's top-level blocks and renders each one alone, so fenced blocks can
     * be pulled out at their original position. Indented code blocks are not FencedCodeBlock and
     * end up in the HTML as pre/code. A whitespace-only chunk returns an empty list.
     */
    private fun parseCommonMark(source: String): List<Section> {
        val document = parser.parse(source)
        val sections = mutableListOf<Section>()
        var child = document.firstChild

        while (child != null) {
            if (child is FencedCodeBlock) {
                sections += Section.Code(
                    language = normalizeLanguage(child.info),
                    content = child.literal.trimEnd('\n')
                )
            } else {
                // trim drops the newline the renderer appends after each block.
                val html = htmlRenderer.render(child).trim()
                if (html.isNotBlank()) {
                    sections += Section.RichText(html)
                }
            }
            child = child.next
        }

        // Nothing rendered: fall back to the escaped raw source
        return if (sections.isEmpty() && source.isNotBlank()) {
            // Used only when the source has text but no block produced output; htmlEncode keeps
            // characters such as < and & from being read as markup.
            listOf(Section.RichText(TextUtils.htmlEncode(source).replace("\n", "<br>")))
        } else {
            sections
        }
    }

    /**
     * Removing old views first lets the same container be bound again without appending
     * duplicates. Every section after the first gets an 8dp top margin.
     */
    fun bind(
        container: LinearLayout,
        source: String,
        textColor: Int,
        onCopyCode: (String) -> Unit
    ) {
        container.removeAllViews()
        parse(source).forEachIndexed { index, section ->
            val view = when (section) {
                is Section.RichText -> createRichTextView(container.context, section.html, textColor)
                is Section.Code -> createCodeBlockView(container.context, section, onCopyCode)
            }
            // Both creators set LinearLayout.LayoutParams beforehand, so the cast below finds
            // them.
            container.addView(view, view.layoutParams ?: LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            if (index > 0) {
                (view.layoutParams as? LinearLayout.LayoutParams)?.topMargin = container.context.dp(8)
            }
        }
    }

    private fun createRichTextView(context: Context, html: String, textColor: Int): TextView {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
            // Compact mode separates block elements with single newlines instead of blank lines.
            text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
            setTextColor(textColor)
            textSize = 15f
            includeFontPadding = false
            setTextIsSelectable(true)
            linksClickable = true
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun createCodeBlockView(
        context: Context,
        section: Section.Code,
        onCopyCode: (String) -> Unit
    ): View {
        // Example: a 1080px screen at density 2.75 gives 1080 - 264 = 816, capped by 880 (320dp)
        // to 816, then raised to at least 550 (200dp). The result is 816.
        val availableWidth = context.resources.displayMetrics.widthPixels - context.dp(96)
        val blockWidth = minOf(context.dp(320), availableWidth).coerceAtLeast(context.dp(200))

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(blockWidth, WRAP_CONTENT)
            background = context.roundedBackground(R.color.code_block_bg, 6)

            val header = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(context.dp(10), context.dp(4), context.dp(4), context.dp(4))
                // The header has the same 6dp radius on all corners and is drawn over the card
                // background.
                background = context.roundedBackground(R.color.code_block_header, 6)

                addView(TextView(context).apply {
                    // Zero width with weight 1 takes the remaining space and pushes the copy
                    // button to the right edge.
                    layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                    text = languageLabel(section.language)
                    setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                    textSize = 11f
                    typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                })

                addView(ImageButton(context).apply {
                    layoutParams = LinearLayout.LayoutParams(context.dp(36), context.dp(36))
                    setImageResource(R.drawable.ic_content_copy)
                    setBackgroundColor(Color.TRANSPARENT)
                    contentDescription = context.getString(R.string.chat_code_copy)
                    setPadding(context.dp(7), context.dp(7), context.dp(7), context.dp(7))
                    ViewCompat.setTooltipText(this, contentDescription)
                    // Passes the plain code text, not HTML.
                    setOnClickListener { onCopyCode(section.content) }
                })
            }
            addView(header)

            val codeScroll = HorizontalScrollView(context).apply {
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                // With fill off and horizontal scrolling on, long lines keep their natural width
                // and scroll sideways instead of wrapping.
                isFillViewport = false
                isHorizontalScrollBarEnabled = true
                addView(TextView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                    text = section.content
                    setTextColor(ContextCompat.getColor(context, R.color.code_block_text))
                    textSize = 13f
                    typeface = Typeface.MONOSPACE
                    setPadding(context.dp(12), context.dp(10), context.dp(12), context.dp(12))
                    setTextIsSelectable(true)
                    setHorizontallyScrolling(true)
                })
            }
            addView(codeScroll)
        }
    }

    /**
     * Keeps only the first space-separated word of the info string: "Kotlin title=x" becomes
     * "kotlin", and null becomes "". The result is capped at 24 characters.
     */
    private fun normalizeLanguage(info: String?): String {
        return info.orEmpty()
            .trim()
            .substringBefore(' ')
            .lowercase()
            .take(24)
    }

    /**
     * Groups common aliases under one label. Unknown names are shown uppercased, so "rust" becomes
     * "RUST".
     */
    private fun languageLabel(language: String): String = when (language) {
        "" -> "CODE"
        "text", "plain", "plaintext", "txt" -> "TEXT"
        "js", "javascript", "cjs", "mjs" -> "JAVASCRIPT"
        "ts", "typescript" -> "TYPESCRIPT"
        "json", "json5" -> "JSON"
        "sh", "shell", "bash" -> "SHELL"
        "md" -> "MARKDOWN"
        "kt", "kotlin" -> "KOTLIN"
        "py", "python" -> "PYTHON"
        else -> language.uppercase()
    }

    private fun Context.roundedBackground(colorRes: Int, radiusDp: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(ContextCompat.getColor(this@roundedBackground, colorRes))
            cornerRadius = dp(radiusDp).toFloat()
        }
    }

    private fun Context.dp(value: Int): Int {
        // toInt truncates: 7dp at density 2.625 is 18.375, so 18px.
        return (value * resources.displayMetrics.density).toInt()
    }
}
