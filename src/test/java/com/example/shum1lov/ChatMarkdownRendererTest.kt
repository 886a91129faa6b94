/*
 * Renders chat message sources into a LinearLayout through ChatMarkdownRenderer.bind and checks
 * which child views come out: plain text stays one TextView with its line breaks, and
 * triple-backtick fences become code blocks. The code helper reads a block as a LinearLayout
 * holding two children. The first is a header with a label TextView and a copy ImageButton. The
 * second is a HorizontalScrollView wrapping the code TextView. The copy callback appends to a
 * shared list, so a button click can be checked.
 */
package com.example.shum1lov

import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChatMarkdownRendererTest {

    /**
     * Receives every string passed to the renderer's copy callback; JUnit makes a new test
     * instance per method, so it starts empty in each test.
     */
    private val copied = mutableListOf<String>()

    private fun render(source: String): LinearLayout =
        LinearLayout(RuntimeEnvironment.getApplication()).also {
            ChatMarkdownRenderer.bind(it, source, 0, copied::add)
        }

    /**
     * Trims the text, so whitespace around a segment, such as the space before an inline fence, is
     * not part of the comparison.
     */
    private fun LinearLayout.text(index: Int) = (getChildAt(index) as TextView).text.toString().trim()

    /** Label, code and copy button of the code block at index. */
    private fun LinearLayout.code(index: Int): Triple<String, String, ImageButton> {
        val block = getChildAt(index) as LinearLayout
        val header = block.getChildAt(0) as LinearLayout
        val code = (block.getChildAt(1) as HorizontalScrollView).getChildAt(0) as TextView
        return Triple((header.getChildAt(0) as TextView).text.toString(), code.text.toString(), header.getChildAt(1) as ImageButton)
    }

    @Test
    fun plainAndTwoLineTextKeepTheirLines() {
        val plain = render("привет")
        assertEquals(1, plain.childCount)
        assertEquals("привет", plain.text(0))

        val twoLines = render("первая строка\nвторая строка")
        assertEquals(1, twoLines.childCount)
        assertEquals("первая строка\nвторая строка", twoLines.text(0))
    }

    @Test
    fun fencedBlockWithLanguageBecomesCodeBlockWithCopy() {
        val view = render("смотри:\n```kotlin\nval x = 1\nprintln(x)\n```")
        assertEquals(2, view.childCount)
        assertEquals("смотри:", view.text(0))
        val (label, code, copy) = view.code(1)
        assertEquals("KOTLIN", label)
        assertEquals("val x = 1\nprintln(x)", code)
        copy.performClick()
        assertEquals(listOf("val x = 1\nprintln(x)"), copied)
    }

    @Test
    fun oneLineFenceIsCodeSection() {
        // An inline fence splits one line into three children: the text before it, a code block
        // labelled CODE because no language follows the backticks, and the text after it.
        val view = render("запусти ```ls -la``` в терминале")
        assertEquals(3, view.childCount)
        assertEquals("запусти", view.text(0))
        val (label, code) = view.code(1)
        assertEquals("CODE", label)
        assertEquals("ls -la", code)
        assertEquals("в терминале", view.text(2))
    }
}
