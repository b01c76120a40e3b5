/*
 * The text selection: two cells, anchor and end in either order, read as text from the lines they
 * span and copied to the clipboard when a gesture finishes it.
 */
package org.talrelix.terminal

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class SelectionManager(private val clipboard: ClipboardManager?) {
    var anchor by mutableStateOf<TerminalCell?>(null)
    var end by mutableStateOf<TerminalCell?>(null)

    /** The selection's first and last cell in reading order. */
    fun range(): Pair<TerminalCell, TerminalCell>? {
        val a = anchor ?: return null
        val b = end ?: return null
        return if (a <= b) a to b else b to a
    }

    fun contains(cell: TerminalCell): Boolean = range()?.let { (from, to) -> cell in from..to } ?: false

    /** Selects the run of non-blank cells around [cell]. */
    fun selectWord(cell: TerminalCell, state: TerminalScreenState) {
        val cells = state.line(cell.line)?.cells ?: return
        val text = cells.columnText()
        fun word(col: Int) = col in text.indices && !text[col].isWhitespace() && text[col] != '\u0000'
        if (!word(cell.column)) return
        var from = cell.column
        var to = cell.column
        while (word(from - 1)) from--
        while (word(to + 1)) to++
        anchor = TerminalCell(cell.line, from)
        end = TerminalCell(cell.line, to)
    }

    /** The selected text, lines joined with newlines and trailing blanks dropped. */
    fun text(state: TerminalScreenState): String {
        val (from, to) = range() ?: return ""
        return (from.line..to.line).joinToString("\n") { index ->
            val cells = state.line(index)?.cells ?: return@joinToString ""
            val start = if (index == from.line) from.column else 0
            val stop = if (index == to.line) minOf(to.column + 1, cells.size) else cells.size
            if (start >= stop) "" else cells.text(start, stop).replace('\u0000', ' ').trimEnd()
        }
    }

    fun copy(state: TerminalScreenState) {
        val text = text(state)
        if (text.isNotEmpty()) clipboard?.setPrimaryClip(ClipData.newPlainText("terminal", text))
    }

    fun clear() { anchor = null; end = null }
}
