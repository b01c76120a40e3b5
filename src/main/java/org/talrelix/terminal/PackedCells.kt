/*
 * Stores one terminal row as flat arrays: UTF-16 text, per-column start offsets, fg/bg color pairs
 * and packed width-plus-style words. It exposes them as a read-only list of cells. Rows are filled
 * by Builder, from native 80-byte cell records or by copying ranges of other rows, or converted
 * from plain cell lists by from. Native records can be checked against a row with matches and
 * written back with writeRecord. draw caches per-column text advances keyed by typeface and text
 * size. needsShaping and sameShaping let a caller decide when to run the shaper again, and shape
 * can add extra text on either side of the row.
 */
package org.talrelix.terminal

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.nio.ByteBuffer
import kotlin.math.abs

/**
 * Cell contents of a terminal row packed into flat arrays and exposed as a list of
 * [TerminalLine.Cell]. The cell grid is keyed by the columns returned by [size].
 *
 * @property text UTF-16 text of all columns, placeholders as U+10EEEE followed by their marks
 * @property offsets start offsets [size] + 1, so column i spans [offsets[i], offsets[i+1])
 * @property colors ARGB pairs, fg then bg at 2i and 2i+1
 * @property attributes width in the top byte, style flags in the low 24 bits
 * @property placeholderIds Kitty placement ids, set per placeholder column
 */
class PackedCells private constructor(
    private val text: CharArray,
    private val offsets: IntArray,
    private val colors: IntArray,
    private val attributes: IntArray,
    private val placeholderIds: Map<Int, Int> = emptyMap(),
) : AbstractList<TerminalLine.Cell>() {
    /**
     * Column count comes from attributes, which has one word per column, wide continuations
     * included.
     */
    override val size: Int get() = attributes.size

    /**
     * Negative sign means the row needs shaping. The magnitude is the text size the
     * cached advances were measured at, or infinity before any measurement.
     */
    private var measuredSizeAndScript: Float = Float.NaN

    /** Per-column advances at the cached size, NaN until a column is measured. */
    private var advances: FloatArray? = null

    /** Typeface the cached advances were measured with. */
    private var measuredTypeface: Typeface? = null

    /** Rows need shaping when their text contains a non-common script or right-to-left text. */
    fun needsShaping(): Boolean {
        // NaN means no scan yet; the result is kept as a signed infinity until draw replaces it
        // with a signed text size.
        if (measuredSizeAndScript.isNaN()) {
            var complex = false
            var offset = 0
            while (offset < text.size) {
                // Walks by code point so surrogate pairs are classified as one character; one hit
                // is enough to stop.
                val codePoint = Character.codePointAt(text, offset, text.size)
                val type = Character.getDirectionality(codePoint).toInt()
                if (
                    TerminalShaping.script(codePoint) != 0 ||
                    type == Character.DIRECTIONALITY_RIGHT_TO_LEFT.toInt() ||
                    type == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC.toInt()
                ) {
                    complex = true
                    break
                }
                offset += Character.charCount(codePoint)
            }
            measuredSizeAndScript = if (complex) Float.NEGATIVE_INFINITY else Float.POSITIVE_INFINITY
        }
        // Checks the sign bit so a negative infinity and a negative text size both report true.
        return measuredSizeAndScript.toRawBits() < 0
    }

    /**
     * True when [other] gives the shaper the same input as this row. Attributes that change
     * only the paint need a draw but not a fresh shape.
     */
    fun sameShaping(other: PackedCells): Boolean {
        // Different offsets mean the column boundaries moved, so the shaper input differs whatever
        // the text is.
        if (size != other.size || !offsets.contentEquals(other.offsets)) return false
        if (!text.contentEquals(other.text)) {
            for (column in 0 until size) {
                val start = offsets[column]
                val end = offsets[column + 1]
                // Columns that hold a single ASCII char in both rows may differ without failing
                // the check; every other column must match char for char.
                if (end == start + 1 && text[start] < '\u0080' && other.text[start] < '\u0080') {
                    continue
                }
                // Inner loop compares one column's chars; an outer continue only skips to the next
                // column.
                for (offset in start until end) if (text[offset] != other.text[offset]) return false
            }
        }
        // Width, bold and italic bits affect shaping
        return (0 until size).none { (attributes[it] xor other.attributes[it]) and 0xFFFFF6.inv() != 0 }
    }

    /** Approximate bytes retained by this row's shaping input. */
    val shapingRetentionBytes: Int
        get() = 128 + text.size * 2 + offsets.size * 4 + colors.size * 4 + attributes.size * 4

    /** Shapes using neighboring source characters outside this row's drawing output. */
    fun shape(
        shaper: TerminalShaping,
        logicalToVisual: IntArray? = null,
        visualToLogical: IntArray? = null,
        levels: ByteArray? = null,
        mirrors: IntArray? = null,
        contextBefore: String = "",
        contextAfter: String = "",
    ): ShapedLine {
        // With no context, the row's own arrays go to the shaper without any copying.
        if (contextBefore.isEmpty() && contextAfter.isEmpty()) {
            return shaper.shape(text, offsets, this, logicalToVisual, visualToLogical, levels, mirrors)
        }
        val before = contextBefore.toCharArray()
        val after = contextAfter.toCharArray()
        val combined = CharArray(before.size + text.size + after.size)
        before.copyInto(combined, 0, startIndex = 0, endIndex = before.size)
        text.copyInto(combined, before.size, startIndex = 0, endIndex = text.size)
        after.copyInto(combined, before.size + text.size, startIndex = 0, endIndex = after.size)
        // Shifts every column boundary past the prepended context, so columns still index this
        // row's chars; with contextBefore "ab", offsets [0,1,2] become [2,3,4].
        val combinedOffsets = IntArray(offsets.size) { offsets[it] + before.size }
        return shaper.shape(combined, combinedOffsets, this, logicalToVisual, visualToLogical, levels, mirrors)
    }

    /**
     * Uses ushr so the top byte reads as an unsigned width; a value of 0x02000001 gives 2.
     */
    fun width(col: Int): Int = attributes[col] ushr 24

    /** True when [col] holds a Kitty Unicode placeholder */
    fun placeholder(col: Int): Boolean =
        offsets[col + 1] - offsets[col] >= 2 &&
            Character.codePointAt(text, offsets[col], offsets[col + 1]) == 0x10EEEE

    /** Kitty placement id of the placeholder in [col] (low 24 bits), 0 if none recorded */
    fun placeholderPlacement(col: Int): Long = ((placeholderIds[col] ?: 0).toLong() and 0xFFFFFFL)

    /** Kitty image id of the placeholder in [col] (low 24 bits of the truecolor fg) */
    fun placeholderImage(col: Int): Long = (colors[col * 2].toLong() and 0xFFFFFFL)

    /** Combining marks of [col] as codepoints */
    fun placeholderMarks(col: Int): List<Int> = buildList {
        // Skips the two surrogate chars of U+10EEEE, so only the trailing marks are returned.
        var offset = offsets[col] + 2
        while (offset < offsets[col + 1]) {
            val mark = Character.codePointAt(text, offset, offsets[col + 1])
            add(mark)
            offset += Character.charCount(mark)
        }
    }

    /**
     * Style bits as get decodes them: 1 bold, bits 1-2 underline, 8 italic, 16 blink, 32 reverse,
     * 128 strike.
     */
    fun flags(col: Int): Int = attributes[col] and 0xFFFFFF

    fun foreground(col: Int): Color = Color(colors[col * 2])

    fun background(col: Int): Color = Color(colors[col * 2 + 1])

    /**
     * First char of a column; a continuation column has no text of its own and maps to its
     * leading column
     */
    fun charAt(col: Int): Char {
        // Steps back one column at a time until it reaches a column with nonzero width, or column
        // 0.
        if (width(col) == 0 && col > 0) return charAt(col - 1)
        val offset = offsets[col]
        // A column whose offset equals the text length, such as an empty trailing column, reads as
        // NUL instead of throwing.
        return text.getOrElse(offset) { '\u0000' }
    }

    /** True when a lead column holds only a space or NUL */
    fun blank(col: Int): Boolean = width(col) != 0 && offsets[col + 1] - offsets[col] <= 1 &&
        charAt(col).let { it == ' ' || it == '\u0000' }

    /** Text of columns [start, end); a continuation start pulls in its lead column, placeholders read as spaces */
    fun text(start: Int = 0, end: Int = size): String {
        // Accepts any range with 0 <= start <= end <= size; an empty range returns "".
        require(start in 0..end && end <= size)
        if (start == end) return ""
        // When start is the continuation of a wide char, the range begins one column earlier;
        // start 3 after a wide char at 2 reads from column 2.
        val first = if (start < size && width(start) == 0 && start > 0) start - 1 else start
        // Fast path: with no placeholder in range, one contiguous slice of text covers all
        // columns.
        if ((first until end).none(::placeholder)) return String(text, offsets[first], offsets[end] - offsets[first])
        return buildString {
            for (col in first until end) {
                if (placeholder(col)) append(' ') else append(text, offsets[col], offsets[col + 1] - offsets[col])
            }
        }
    }

    /** One char per column, continuations repeat the lead so columns index into the string */
    fun columnText(): String = String(CharArray(size) { col -> if (placeholder(col)) ' ' else charAt(col) })

    /** The box-drawing or block character standing alone in [col], if any. */
    fun boxCharacter(col: Int): Char? {
        // Only a column holding exactly one char can qualify; a column with combining marks
        // returns null.
        if (col !in 0 until size || offsets[col + 1] - offsets[col] != 1) return null
        // Accepts U+2500 through U+259F, which are the Unicode box-drawing, block-element and
        // geometric-shape blocks up to that point.
        return text[offsets[col]].takeIf { it in '\u2500'..'\u259F' }
    }

    /** Draws one column, squeezing glyphs wider than [cellWidth] into the cell. */
    fun draw(
        canvas: Canvas,
        col: Int,
        x: Float,
        baseline: Float,
        paint: Paint,
        cellWidth: Float,
    ) {
        // The cache is valid only for the exact typeface instance and text size that measured it;
        // the first draw never matches, because abs of NaN or infinity never equals a text size.
        val paintChanged = measuredTypeface !== paint.typeface || abs(measuredSizeAndScript) != paint.textSize
        if (paintChanged || advances == null) {
            measuredTypeface = paint.typeface
            // needsShaping reads the old sign before it is overwritten, so the script flag carries
            // over with the new size.
            measuredSizeAndScript = if (needsShaping()) -paint.textSize else paint.textSize
            advances = FloatArray(size) { Float.NaN }
        }
        val cached = advances!!
        val naturalAdvance = cached[col].takeUnless(Float::isNaN) ?: run {
            // Measures with zero skew so that italic skew does not change the cached advance; the
            // old skew is restored afterwards.
            val oldSkew = paint.textSkewX
            paint.textSkewX = 0f
            val measured = if (paint is TerminalTextPaint) {
                paint.measureCell(text, offsets[col], offsets[col + 1] - offsets[col])
            } else {
                paint.measureText(text, offsets[col], offsets[col + 1] - offsets[col])
            }
            paint.textSkewX = oldSkew
            measured.also { cached[col] = it }
        }
        // A glyph that fits, or a cell width that is not positive, is drawn as is at x.
        if (naturalAdvance <= cellWidth || cellWidth <= 0f) {
            canvas.drawText(text, offsets[col], offsets[col + 1] - offsets[col], x, baseline, paint)
            return
        }
        // Save and restoreToCount in finally keep the translate and scale from leaking onto later
        // draws, even if drawText throws.
        val layer = canvas.save()
        try {
            // Shrink only this cluster instead of letting it leak into its neighbors.
            canvas.translate(x, baseline)
            // Squeezes horizontally only: an advance of 12 in an 8-wide cell is scaled by 8/12,
            // about 0.67, and the height is unchanged.
            canvas.scale(cellWidth / naturalAdvance, 1f)
            canvas.drawText(text, offsets[col], offsets[col + 1] - offsets[col], 0f, 0f, paint)
        } finally {
            canvas.restoreToCount(layer)
        }
    }

    override fun get(index: Int): TerminalLine.Cell {
        // Bounds are checked here because AbstractList does not check them before calling get.
        if (index !in 0 until size) throw IndexOutOfBoundsException("Column $index outside 0 until $size")
        // A continuation column gets its lead column's text through text(), and a placeholder
        // column yields a single space with no marks.
        val cellText = text(index, index + 1)
        val style = flags(index)
        return TerminalLine.Cell(
            char = cellText.firstOrNull() ?: '\u0000',
            combiningChars = cellText.drop(1).toList(),
            fgColor = foreground(index),
            bgColor = background(index),
            bold = style and 1 != 0,
            underline = (style ushr 1) and 3,
            italic = style and 8 != 0,
            blink = style and 16 != 0,
            reverse = style and 32 != 0,
            strike = style and 128 != 0,
            width = width(index),
        )
    }

    /**
     * True when both rows contain the same text, offsets, colors and attributes.
     */
    fun contentEquals(other: PackedCells): Boolean = this === other ||
        text.contentEquals(other.text) &&
        offsets.contentEquals(other.offsets) &&
        colors.contentEquals(other.colors) &&
        attributes.contentEquals(other.attributes)

    /**
     * A plain list of cells falls back to AbstractList's element-by-element comparison.
     */
    override fun equals(other: Any?): Boolean = if (other is PackedCells) contentEquals(other) else super.equals(other)

    override fun hashCode(): Int = super.hashCode()

    /** True when the native CellData records still match this packed range */
    fun matches(buffer: ByteBuffer, offset: Int, start: Int, count: Int): Boolean {
        // The check is written as count > size - start so that start + count cannot overflow.
        if (start < 0 || count > size - start) return false
        for (i in 0 until count) {
            val col = start + i
            // Records are 80 bytes apart; width is at byte 64, fg at 68, bg at 72, flags at 76,
            // and the placement id at 56.
            val record = offset + i * CellData.BYTES
            if (
                width(col) != buffer.getInt(record + CellData.WIDTH) ||
                flags(col) != buffer.getInt(record + CellData.FLAGS)
            ) {
                return false
            }
            // For continuation columns only width and flags are compared, matching read, which
            // stores no text for them.
            if (width(col) == 0) continue
            if (placeholder(col) && placeholderIds[col] != buffer.getInt(record + 56)) return false
            if (
                colors[col * 2] != buffer.getInt(record + CellData.FG) or 0xFF000000.toInt() ||
                colors[col * 2 + 1] != buffer.getInt(record + CellData.BG) or 0xFF000000.toInt()
            ) {
                return false
            }
            var source = offsets[col]
            for (slot in 0 until 16) {
                val scalar = buffer.getInt(record + slot * 4)
                // A zero in slot 0 stands for a space; a zero in any later slot ends the column's
                // code points.
                if (slot > 0 && scalar == 0) break
                val codePoint = if (scalar == 0) ' '.code else if (CellData.isScalar(scalar)) scalar else 0xFFFD
                if (
                    source >= offsets[col + 1] ||
                    Character.codePointAt(text, source, offsets[col + 1]) != codePoint
                ) {
                    return false
                }
                source += Character.charCount(codePoint)
            }
            // Every char of the column must have been consumed, so a row holding extra marks does
            // not match.
            if (source != offsets[col + 1]) return false
        }
        return true
    }

    /** Emit one column into the native records, padding trailing chars with zero */
    fun writeRecord(buffer: ByteBuffer, offset: Int, col: Int) {
        // Clears all 20 ints (80 bytes) first, so unused scalar slots end up zero and terminate
        // the column.
        repeat(20) { buffer.putInt(offset + it * 4, 0) }
        var source = offsets[col]
        var cell = 0
        // At most 16 code points are written; any marks beyond that are dropped.
        while (source < offsets[col + 1] && cell < 16) {
            val codePoint = Character.codePointAt(text, source, offsets[col + 1])
            buffer.putInt(offset + cell * 4, if (CellData.isScalar(codePoint)) codePoint else 0xFFFD)
            source += Character.charCount(codePoint)
            cell++
        }
        buffer.putInt(offset + CellData.WIDTH, width(col))
        buffer.putInt(offset + CellData.FG, colors[col * 2])
        buffer.putInt(offset + CellData.BG, colors[col * 2 + 1])
        buffer.putInt(offset + CellData.FLAGS, flags(col))
        if (placeholder(col)) buffer.putInt(offset + 56, placeholderIds[col] ?: 0)
    }

    /** Accumulates columns into one PackedCells */
    class Builder(private val columns: Int) {
        /**
         * Starts with one char per column and grows as needed.
         */
        private var text = CharArray(columns)
        private var used = 0
        private val offsets = IntArray(columns + 1)
        private val colors = IntArray(columns * 2)
        private val attributes = IntArray(columns)
        private val placeholderIds = LinkedHashMap<Int, Int>()
        private var column = 0

        private fun append(char: Char) {
            // Doubles the capacity, with a minimum of 16, so appends take amortized constant time.
            if (used == text.size) text = text.copyOf(maxOf(16, used * 2))
            text[used++] = char
        }

        /** Appends columns [start, end) of [source]. */
        fun copy(source: PackedCells, start: Int, end: Int) {
            for (sourceColumn in start until end) {
                // Placement ids are keyed by the destination column, not the source column.
                source.placeholderIds[sourceColumn]?.let { placeholderIds[column] = it }
                offsets[column] = used
                for (offset in source.offsets[sourceColumn] until source.offsets[sourceColumn + 1]) {
                    append(source.text[offset])
                }
                colors[column * 2] = source.colors[sourceColumn * 2]
                colors[column * 2 + 1] = source.colors[sourceColumn * 2 + 1]
                attributes[column] = source.attributes[sourceColumn]
                // Each column's end offset is also the next column's start, which copy and read
                // both rely on.
                offsets[++column] = used
            }
        }

        fun read(buffer: ByteBuffer, offset: Int, count: Int) {
            // Rejects a count that would overfill the row, so build's column check can only fail
            // by underfilling.
            require(count in 0..columns - column)
            for (index in 0 until count) {
                val record = offset + index * CellData.BYTES
                val width = buffer.getInt(record + CellData.WIDTH)
                // A record whose first slot holds U+10EEEE is a placeholder; its placement id is
                // read from byte 56.
                if (buffer.getInt(record) == 0x10EEEE) {
                    placeholderIds[column] = buffer.getInt(record + 56)
                }
                // Widths outside 0..2, or a wide char at the last column, fail here with an
                // IllegalArgumentException.
                require(width in 0..2 && width <= columns - column)
                offsets[column] = used
                if (width != 0) {
                    for (slot in 0 until 16) {
                        val scalar = buffer.getInt(record + slot * 4)
                        if (slot > 0 && scalar == 0) break
                        val codePoint = when {
                            scalar == 0 -> ' '.code
                            CellData.isScalar(scalar) -> scalar
                            else -> 0xFFFD
                        }
                        // Code points above U+FFFF are stored as two chars, and offsets count
                        // chars, not code points.
                        if (codePoint <= 0xFFFF) {
                            append(codePoint.toChar())
                        } else {
                            append(Character.highSurrogate(codePoint))
                            append(Character.lowSurrogate(codePoint))
                        }
                    }
                }
                colors[column * 2] = buffer.getInt(record + CellData.FG) or 0xFF000000.toInt()
                colors[column * 2 + 1] = buffer.getInt(record + CellData.BG) or 0xFF000000.toInt()
                // Kotlin infix calls bind left to right, so this reads as (width shl 24) or flags.
                attributes[column] = width shl 24 or buffer.getInt(record + CellData.FLAGS)
                offsets[++column] = used
            }
        }

        fun build(): PackedCells {
            // Requires exactly columns columns; the offset, color and attribute arrays are handed
            // over without copying.
            check(column == columns)
            return PackedCells(
                if (used == text.size) text else text.copyOf(used),
                offsets,
                colors,
                attributes,
                placeholderIds.toMap(),
            )
        }
    }

    companion object {
        /** Pack a TerminalLine cell list, reusing a stored pack without re-converting it */
        fun from(cells: List<TerminalLine.Cell>): PackedCells {
            // An already packed row is returned as the same instance.
            if (cells is PackedCells) return cells
            // Widths are clamped to 1..2, so a width-0 cell still takes one column and a wide cell
            // takes two.
            val capacity = cells.sumOf { it.width.coerceIn(1, 2) }
            val builder = StringBuilder(capacity)
            val offsets = IntArray(capacity + 1)
            val colors = IntArray(capacity * 2)
            val attributes = IntArray(capacity)
            var column = 0
            for (cell in cells) {
                val width = cell.width.coerceIn(1, 2)
                offsets[column] = builder.length
                builder.append(cell.char)
                for (mark in cell.combiningChars) builder.append(mark)
                colors[column * 2] = cell.fgColor.toArgb()
                colors[column * 2 + 1] = cell.bgColor.toArgb()
                attributes[column] = width shl 24 or
                    (if (cell.bold) 1 else 0) or
                    (cell.underline shl 1) or
                    (if (cell.italic) 8 else 0) or
                    (if (cell.blink) 16 else 0) or
                    (if (cell.reverse) 32 else 0) or
                    (if (cell.strike) 128 else 0)
                offsets[++column] = builder.length
                // The continuation column gets an empty range, and its colors and attributes stay
                // zero, so width() reads 0; cells [A, 中 width 2] give offsets [0,1,2,2].
                if (width == 2) offsets[++column] = builder.length
            }
            return PackedCells(builder.toString().toCharArray(), offsets, colors, attributes)
        }

        /** A whole line of blank cells */
        fun empty(columns: Int, fg: Color, bg: Color): PackedCells = PackedCells(
            text = CharArray(columns),
            offsets = IntArray(columns + 1) { it },
            colors = IntArray(columns * 2) { if (it % 2 == 0) fg.toArgb() else bg.toArgb() },
            attributes = IntArray(columns) { 1 shl 24 },
        )
    }
}
