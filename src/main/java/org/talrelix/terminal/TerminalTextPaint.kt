/*
 * The paint that terminal cells are measured and drawn with: a monospace face, anti-aliased. It
 * also keeps the shaped form of rows that need shaping, keyed by their PackedCells, until
 * clearShaping drops them (when the text size changes or the view leaves).
 */
package org.talrelix.terminal

import android.graphics.Paint
import android.graphics.Typeface
import java.util.IdentityHashMap

class TerminalTextPaint : Paint(ANTI_ALIAS_FLAG) {
    init { typeface = Typeface.MONOSPACE }

    private val shaped = IdentityHashMap<PackedCells, ShapedLine>()
    private val shaper = TerminalShaping(this)

    /** The advance of one cell's text, chars [start] to [start] + [count]. */
    fun measureCell(text: CharArray, start: Int, count: Int): Float = measureText(text, start, count)

    /** Width of one column: the advance of "M" in the monospace face. */
    val cellWidth: Float get() = measureText("M")

    /** The shaped row for [cells], shaped on first use at the current text size. */
    fun shaping(cells: PackedCells): ShapedLine {
        // Rows are replaced as output arrives, so the cache is bounded instead of tracking them.
        if (shaped.size > 512) shaped.clear()
        return shaped.getOrPut(cells) { cells.shape(shaper) }
    }

    fun clearShaping() = shaped.clear()
}
