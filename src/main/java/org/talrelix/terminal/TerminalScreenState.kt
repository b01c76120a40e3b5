/*
 * What the view and the touch code share about the screen: the cell size and baseline at the
 * current text size, the view's pixel size, and the mapping between pixels and lines. Lines are
 * numbered over scrollback and screen together, oldest first, so a scroll offset of k lines shows
 * lines from (scrollback size - k) on.
 */
package org.talrelix.terminal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

internal class TerminalScreenState(val emulator: TerminalEmulatorImpl) {
    var cellWidth by mutableFloatStateOf(10f)
    var cellHeight by mutableFloatStateOf(20f)
    var baseline = 15f
    var width by mutableFloatStateOf(0f)
    var height by mutableFloatStateOf(0f)

    /** The scroll offset in pixels that shows the oldest scrollback line at the top. */
    val maxScroll: Float get() = emulator.scrollback.size * cellHeight

    /** The line shown in the view's first row at [scrollOffset] pixels scrolled back. */
    fun topLine(scrollOffset: Float): Int = emulator.scrollback.size - (scrollOffset / cellHeight).toInt()

    fun line(index: Int): TerminalLine? = when {
        index < 0 -> null
        index < emulator.scrollback.size -> emulator.scrollback[index]
        index - emulator.scrollback.size < emulator.rows -> emulator.screenLine(index - emulator.scrollback.size)
        else -> null
    }

    /** The cell under [position], its column clamped to the row. */
    fun cellAt(position: Offset, scrollOffset: Float): TerminalCell = TerminalCell(
        topLine(scrollOffset) + (position.y / cellHeight).toInt().coerceIn(0, emulator.rows - 1),
        (position.x / cellWidth).toInt().coerceIn(0, emulator.columns - 1),
    )

    /** The top-left pixel of [cell] in the view. */
    fun positionOf(cell: TerminalCell, scrollOffset: Float) =
        Offset(cell.column * cellWidth, (cell.line - topLine(scrollOffset)) * cellHeight)
}

/** A cell by line (scrollback and screen numbered together) and column. */
data class TerminalCell(val line: Int, val column: Int) : Comparable<TerminalCell> {
    override fun compareTo(other: TerminalCell) = compareValuesBy(this, other, { it.line }, { it.column })
}
