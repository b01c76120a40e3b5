/*
 * One row of terminal output as the view and touch code read it: the packed cells plus the link
 * table that resolves the OSC 8 link ids kept in each cell's flags.
 */
package org.talrelix.terminal

import androidx.compose.ui.graphics.Color

class TerminalLine(val cells: PackedCells, private val links: List<String> = emptyList()) {
    /** The OSC 8 target of [col], or null; ids start at 1 so that 0 means no link. */
    fun link(col: Int): String? = links.getOrNull((cells.flags(col) ushr 8) - 1)

    data class Cell(
        val char: Char,
        val combiningChars: List<Char> = emptyList(),
        val fgColor: Color,
        val bgColor: Color,
        val bold: Boolean = false,
        val underline: Int = 0,
        val italic: Boolean = false,
        val blink: Boolean = false,
        val reverse: Boolean = false,
        val strike: Boolean = false,
        val width: Int = 1,
    )
}
