/*
 * The native cell record that the emulator's grid is made of: 80 bytes per column, read by
 * PackedCells.Builder.read and matches and written by writeRecord. Slots 0-15 hold code points
 * (slot 0 zero for a blank), 56 a placeholder's placement id, 64 the width, 68 and 72 the fg and bg
 * RGB, 76 the style flags with the OSC 8 link id above bit 8.
 */
package org.talrelix.terminal

object CellData {
    const val BYTES = 80
    const val WIDTH = 64
    const val FG = 68
    const val BG = 72
    const val FLAGS = 76

    /** Unicode scalar values: every code point except the surrogate range. */
    fun isScalar(cp: Int): Boolean = cp in 0..0x10FFFF && cp !in 0xD800..0xDFFF
}
