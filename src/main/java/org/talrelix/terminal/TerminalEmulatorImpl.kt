/*
 * A VT/xterm emulator over a grid of CellData records. Bytes from writeInput are copied and
 * decoded as UTF-8 on the looper's thread, then run through an escape-sequence state machine that
 * prints, moves the cursor, erases, scrolls and sets modes. Lines that leave the top of the main
 * screen go to a bounded scrollback; the alternate screen saves the main rows as PackedCells and
 * writes them back on exit. Keys and replies leave through onKeyboardInput, and version changes
 * after every batch so a composable reading it redraws.
 */
package org.talrelix.terminal

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.key.Key
import java.nio.ByteBuffer

class TerminalEmulatorImpl(
    looper: Looper,
    initialRows: Int,
    initialCols: Int,
    val defaultForeground: Color,
    val defaultBackground: Color,
    private val onKeyboardInput: (ByteArray) -> Unit,
    private val onResize: (TerminalSize) -> Unit,
) : TerminalEmulator {
    private val handler = Handler(looper)
    @Volatile private var closed = false

    var rows = initialRows; private set
    var columns = initialCols; private set
    private val defaultFg = defaultForeground.toArgb() and 0xFFFFFF
    private val defaultBg = defaultBackground.toArgb() and 0xFFFFFF

    // The pen that printed cells take: RGB colours, style flags and the current link id.
    private var fg = defaultFg
    private var bg = defaultBg
    private var flags = 0
    private var link = 0

    // The grid's rows and, beside each, the last PackedCells made from it (null until asked).
    private var grid = MutableList(rows) { blankRow() }
    private var packed = MutableList<PackedCells?>(rows) { null }

    /** Oldest first, at most [SCROLLBACK] lines. */
    val scrollback = ArrayDeque<TerminalLine>()

    /** Lines ever sent to the scrollback; images anchor to this count so they move with the text. */
    var scrolledLines = 0L; private set

    /** OSC 8 targets; a cell keeps its index + 1 in its flags. */
    private val links = mutableListOf<String>()

    var cursorRow = 0; private set
    var cursorCol = 0; private set
    var cursorVisible = true; private set
    var applicationCursor = false; private set
    var bracketedPaste = false; private set
    var alternate = false; private set
    private var autowrap = true
    private var wrapPending = false
    private var top = 0
    private var bottom = rows - 1
    private var savedMain: List<PackedCells>? = null
    private var saved = intArrayOf(0, 0, defaultFg, defaultBg, 0)

    /** Bumped after each batch of output and each resize; reading it subscribes a composable. */
    var version by mutableIntStateOf(0)
        private set

    /** Cell size in pixels as the view last measured it; image placements count cells with it. */
    var cellWidthPx = 10f
    var cellHeightPx = 20f

    val imageStore = ImageStore()
    private val images = InlineImageProtocol(this, imageStore)

    override fun writeInput(bytes: ByteArray) = writeInput(bytes, 0, bytes.size)

    override fun writeInput(bytes: ByteArray, offset: Int, length: Int) {
        // The caller may reuse its buffer as soon as this returns, so the bytes are copied first.
        val copy = bytes.copyOfRange(offset, offset + length)
        handler.post {
            if (closed) return@post
            for (b in copy) decode(b.toInt() and 0xFF)
            version++
        }
    }

    override fun close() {
        closed = true
        handler.removeCallbacksAndMessages(null)
        imageStore.clear()
    }

    /** The screen row [row] as packed cells; an unchanged row keeps its earlier PackedCells. */
    fun screenLine(row: Int): TerminalLine {
        val cached = packed[row]
        val cells = if (cached != null && cached.matches(grid[row], 0, 0, columns)) cached
        else pack(grid[row]).also { packed[row] = it }
        return TerminalLine(cells, links)
    }

    // ---- keys ----

    fun send(text: String) = onKeyboardInput(text.toByteArray(Charsets.UTF_8))

    /** Pasted text, marked as such when the program turned on bracketed paste (mode 2004). */
    fun paste(text: String) = send(if (bracketedPaste) "\u001b[200~$text\u001b[201~" else text)

    /** Encodes a special key or Ctrl+letter; false when [key] is none of them. */
    fun key(key: Key, ctrl: Boolean = false, alt: Boolean = false): Boolean {
        val cursor = if (applicationCursor) "\u001bO" else "\u001b["
        val code = when (key) {
            Key.Enter, Key.NumPadEnter -> "\r"
            Key.Backspace -> "\u007f"
            Key.Tab -> "\t"
            Key.Escape -> "\u001b"
            Key.DirectionUp -> cursor + "A"
            Key.DirectionDown -> cursor + "B"
            Key.DirectionRight -> cursor + "C"
            Key.DirectionLeft -> cursor + "D"
            Key.MoveHome -> cursor + "H"
            Key.MoveEnd -> cursor + "F"
            Key.Insert -> "\u001b[2~"
            Key.Delete -> "\u001b[3~"
            Key.PageUp -> "\u001b[5~"
            Key.PageDown -> "\u001b[6~"
            else -> FUNCTION_KEYS[key] ?: LETTERS.indexOf(key).takeIf { ctrl && it >= 0 }?.let { (it + 1).toChar().toString() }
        } ?: return false
        send(if (alt) "\u001b$code" else code)
        return true
    }

    // ---- size ----

    /** Keeps the rows around the cursor and as many columns as fit; calls onResize once per change. */
    fun resize(newRows: Int, newColumns: Int) {
        if (newRows < 1 || newColumns < 2 || newRows == rows && newColumns == columns) return
        // Rows above the cursor leave through the top when the screen gets shorter. On the alternate
        // screen the program's rows are dropped, and the saved main screen loses its rows above
        // the saved cursor row as it would have, so leaving the program shows the newest lines.
        val drop = maxOf(0, cursorRow - (newRows - 1))
        repeat(drop) { if (alternate) { packed.removeAt(0); grid.removeAt(0) } else retire(0) }
        savedMain?.let { main ->
            val cut = maxOf(0, saved[0] - (newRows - 1))
            main.take(cut).forEach { keep(TerminalLine(it, links)) }
            savedMain = main.drop(cut)
            saved[0] -= cut
        }
        val kept = grid.map(::pack)
        rows = newRows; columns = newColumns
        grid = MutableList(rows) { blankRow() }
        packed = MutableList(rows) { null }
        kept.take(rows).forEachIndexed { r, cells -> restore(r, cells) }
        cursorRow = (cursorRow - drop).coerceIn(0, rows - 1)
        cursorCol = cursorCol.coerceIn(0, columns - 1)
        top = 0; bottom = rows - 1; wrapPending = false
        version++
        onResize(TerminalSize(rows, columns))
    }

    // ---- decoding ----

    private var utfNeed = 0
    private var utfCode = 0

    /** UTF-8 to code points; a sequence split across writes continues with the next write. */
    private fun decode(b: Int) {
        if (utfNeed > 0) {
            if (b and 0xC0 == 0x80) {
                utfCode = (utfCode shl 6) or (b and 0x3F)
                if (--utfNeed == 0) process(utfCode)
                return
            }
            utfNeed = 0
            process(0xFFFD)
        }
        when {
            b < 0x80 -> process(b)
            b and 0xE0 == 0xC0 -> { utfNeed = 1; utfCode = b and 0x1F }
            b and 0xF0 == 0xE0 -> { utfNeed = 2; utfCode = b and 0x0F }
            b and 0xF8 == 0xF0 -> { utfNeed = 3; utfCode = b and 0x07 }
            else -> process(0xFFFD)
        }
    }

    private enum class State { GROUND, ESC, CHARSET, CSI, OSC, APC, IGNORED_STRING }

    private var state = State.GROUND
    private val sequence = StringBuilder()

    private fun process(cp: Int) {
        when (state) {
            State.GROUND -> when {
                cp == 0x1B -> state = State.ESC
                cp < 0x20 || cp == 0x7F -> control(cp)
                else -> print(cp)
            }
            State.ESC -> escape(cp)
            // ESC ( B and its kin name a character set; the designator is read and dropped.
            State.CHARSET -> state = State.GROUND
            State.CSI -> when {
                cp == 0x1B -> state = State.ESC
                cp < 0x20 -> control(cp)
                cp in 0x40..0x7E -> { state = State.GROUND; csi(cp.toChar()) }
                else -> sequence.appendCodePoint(cp)
            }
            // Strings end at BEL or at ESC, whose ESC \ pair closes them.
            State.OSC, State.APC, State.IGNORED_STRING -> when (cp) {
                0x1B, 0x07 -> {
                    val ended = state
                    state = if (cp == 0x1B) State.ESC else State.GROUND
                    if (ended == State.OSC) osc(sequence.toString())
                    if (ended == State.APC && sequence.startsWith("G")) images.handle(sequence.substring(1))
                }
                else -> if (state != State.IGNORED_STRING) sequence.appendCodePoint(cp)
            }
        }
    }

    private fun control(cp: Int) {
        when (cp) {
            0x08 -> { cursorCol = maxOf(0, cursorCol - 1); wrapPending = false }
            0x09 -> { cursorCol = minOf(columns - 1, (cursorCol / 8 + 1) * 8); wrapPending = false }
            0x0A, 0x0B, 0x0C -> lineFeed()
            0x0D -> { cursorCol = 0; wrapPending = false }
        }
    }

    private fun escape(cp: Int) {
        state = State.GROUND
        sequence.setLength(0)
        when (cp.toChar()) {
            '[' -> state = State.CSI
            ']' -> state = State.OSC
            '_' -> state = State.APC
            'P', 'X', '^' -> state = State.IGNORED_STRING
            '(', ')', '*', '+', '#', '%' -> state = State.CHARSET
            '7' -> saveCursor()
            '8' -> restoreCursor()
            'D' -> lineFeed()
            'E' -> { cursorCol = 0; lineFeed() }
            'M' -> reverseIndex()
            'c' -> reset()
        }
    }

    private fun osc(text: String) {
        // OSC 8 ; params ; uri opens a link, and an empty uri closes it; other OSC strings are skipped.
        val parts = text.split(';', limit = 3)
        if (parts.size < 3 || parts[0] != "8") return
        link = if (parts[2].isEmpty()) 0 else {
            if (links.lastOrNull() != parts[2]) links += parts[2]
            links.size
        }
    }

    private fun csi(final: Char) {
        val text = sequence.toString()
        val marker = text.firstOrNull()?.takeIf { it in "?<=>" }
        val params = (if (marker != null) text.drop(1) else text).split(';')
            .map { it.substringBefore(':').toIntOrNull() ?: 0 }
        fun arg(i: Int, default: Int = 1) = params.getOrNull(i)?.takeIf { it != 0 } ?: default
        val n = arg(0)
        when (final) {
            'A' -> moveTo(cursorRow - n, cursorCol, region = true)
            'B' -> moveTo(cursorRow + n, cursorCol, region = true)
            'C' -> moveTo(cursorRow, cursorCol + n)
            'D' -> moveTo(cursorRow, cursorCol - n)
            'E' -> moveTo(cursorRow + n, 0, region = true)
            'F' -> moveTo(cursorRow - n, 0, region = true)
            'G' -> moveTo(cursorRow, n - 1)
            'H', 'f' -> moveTo(n - 1, arg(1) - 1)
            'd' -> moveTo(n - 1, cursorCol)
            'J' -> eraseDisplay(arg(0, 0))
            'K' -> eraseLine(arg(0, 0))
            'X' -> erase(cursorRow, cursorCol, minOf(columns, cursorCol + n))
            'L' -> if (cursorRow in top..bottom) { repeat(minOf(n, bottom - cursorRow + 1)) { shiftDown(cursorRow, bottom) }; cursorCol = 0 }
            'M' -> if (cursorRow in top..bottom) { repeat(minOf(n, bottom - cursorRow + 1)) { shiftUp(cursorRow, bottom) }; cursorCol = 0 }
            '@' -> insertChars(minOf(n, columns - cursorCol))
            'P' -> deleteChars(minOf(n, columns - cursorCol))
            'S' -> repeat(minOf(n, rows)) { shiftUp(top, bottom) }
            'T' -> repeat(minOf(n, rows)) { shiftDown(top, bottom) }
            'r' -> {
                val t = arg(0) - 1
                val b = arg(1, rows) - 1
                if (t < b && b < rows) { top = t; bottom = b; moveTo(0, 0) }
            }
            'm' -> if (marker == null) sgr(params)
            'n' -> when (arg(0, 0)) {
                6 -> send("\u001b[${cursorRow + 1};${cursorCol + 1}R")
                5 -> send("\u001b[0n")
            }
            'c' -> when (marker) {
                null -> send("\u001b[?62;22c")
                '>' -> send("\u001b[>1;10;0c")
            }
            'h', 'l' -> if (marker == '?') params.forEach { mode(it, final == 'h') }
            's' -> saveCursor()
            'u' -> restoreCursor()
        }
    }

    private fun mode(mode: Int, on: Boolean) {
        when (mode) {
            1 -> applicationCursor = on
            7 -> autowrap = on
            25 -> cursorVisible = on
            2004 -> bracketedPaste = on
            47, 1047, 1049 -> {
                if (on == alternate) return
                if (mode == 1049 && on) saveCursor()
                if (on) {
                    savedMain = grid.map(::pack)
                    for (r in 0 until rows) erase(r, 0, columns)
                } else {
                    val main = savedMain.orEmpty()
                    for (r in 0 until rows) main.getOrNull(r)?.let { restore(r, it) } ?: erase(r, 0, columns)
                    savedMain = null
                }
                alternate = on
                if (mode == 1049 && !on) restoreCursor()
            }
        }
    }

    private fun sgr(params: List<Int>) {
        var i = 0
        while (i < params.size) {
            when (val p = params[i]) {
                0 -> { fg = defaultFg; bg = defaultBg; flags = 0 }
                1 -> flags = flags or 1
                3 -> flags = flags or 8
                4 -> flags = flags and 6.inv() or (1 shl 1)
                21 -> flags = flags and 6.inv() or (2 shl 1)
                5 -> flags = flags or 16
                7 -> flags = flags or 32
                9 -> flags = flags or 128
                22 -> flags = flags and 1.inv()
                23 -> flags = flags and 8.inv()
                24 -> flags = flags and 6.inv()
                25 -> flags = flags and 16.inv()
                27 -> flags = flags and 32.inv()
                29 -> flags = flags and 128.inv()
                in 30..37 -> fg = palette(p - 30)
                in 90..97 -> fg = palette(p - 90 + 8)
                in 40..47 -> bg = palette(p - 40)
                in 100..107 -> bg = palette(p - 100 + 8)
                39 -> fg = defaultFg
                49 -> bg = defaultBg
                38, 48 -> {
                    // 38;5;n picks from the 256 palette, 38;2;r;g;b gives the colour itself.
                    val colour = when (params.getOrNull(i + 1)) {
                        5 -> palette(params.getOrElse(i + 2) { 0 } and 0xFF).also { i += 2 }
                        2 -> ((params.getOrElse(i + 2) { 0 } and 0xFF) shl 16 or
                            ((params.getOrElse(i + 3) { 0 } and 0xFF) shl 8) or
                            (params.getOrElse(i + 4) { 0 } and 0xFF)).also { i += 4 }
                        else -> null
                    }
                    if (colour != null) { if (p == 38) fg = colour else bg = colour }
                }
            }
            i++
        }
    }

    // ---- printing ----

    private fun print(cp: Int) {
        val width = charWidth(cp)
        if (width == 0) return combine(cp)
        if (wrapPending) { cursorCol = 0; lineFeed() }
        // A wide character does not fit in the last column: with autowrap it moves to the next line.
        if (width == 2 && cursorCol == columns - 1) {
            if (!autowrap) return
            erase(cursorRow, cursorCol, columns)
            cursorCol = 0
            lineFeed()
        }
        splitWide(cursorRow, cursorCol)
        if (width == 2) splitWide(cursorRow, cursorCol + 1)
        put(grid[cursorRow], cursorCol, cp, width)
        if (width == 2) put(grid[cursorRow], cursorCol + 1, 0, 0)
        if (cursorCol + width >= columns) {
            cursorCol = columns - 1
            wrapPending = autowrap
        } else {
            cursorCol += width
        }
    }

    /** Adds a combining mark to the cell before the cursor, in the first free code-point slot. */
    private fun combine(cp: Int) {
        var col = if (wrapPending) cursorCol else cursorCol - 1
        if (col < 0) return
        val row = grid[cursorRow]
        if (row.getInt(col * CellData.BYTES + CellData.WIDTH) == 0 && col > 0) col--
        val record = col * CellData.BYTES
        if (row.getInt(record) == 0) return
        // Slot 14 is the placeholder's placement id, so marks stop at slot 13.
        for (slot in 1..13) {
            if (row.getInt(record + slot * 4) == 0) { row.putInt(record + slot * 4, cp); return }
        }
    }

    private fun put(row: ByteBuffer, col: Int, cp: Int, width: Int, style: Int = flags or (link shl 8)) {
        val record = col * CellData.BYTES
        for (slot in 0 until 16) row.putInt(record + slot * 4, 0)
        row.putInt(record, cp)
        row.putInt(record + CellData.WIDTH, width)
        row.putInt(record + CellData.FG, fg)
        row.putInt(record + CellData.BG, bg)
        row.putInt(record + CellData.FLAGS, style)
    }

    /** Blanks the other half of a wide character about to be overwritten at [col]. */
    private fun splitWide(row: Int, col: Int) {
        if (col >= columns) return
        val width = grid[row].getInt(col * CellData.BYTES + CellData.WIDTH)
        if (width == 0 && col > 0) blank(grid[row], col - 1)
        if (width == 2 && col + 1 < columns) blank(grid[row], col + 1)
    }

    /** A blank cell keeps the current background, as xterm erases. */
    private fun blank(row: ByteBuffer, col: Int) = put(row, col, 0, 1, style = 0)

    private fun erase(row: Int, from: Int, to: Int) {
        if (from >= to) return
        splitWide(row, from)
        splitWide(row, to - 1)
        for (col in from until to) blank(grid[row], col)
    }

    private fun eraseLine(how: Int) = when (how) {
        0 -> erase(cursorRow, cursorCol, columns)
        1 -> erase(cursorRow, 0, cursorCol + 1)
        else -> erase(cursorRow, 0, columns)
    }

    private fun eraseDisplay(how: Int) {
        when (how) {
            0 -> { eraseLine(0); for (r in cursorRow + 1 until rows) erase(r, 0, columns) }
            1 -> { eraseLine(1); for (r in 0 until cursorRow) erase(r, 0, columns) }
            2 -> for (r in 0 until rows) erase(r, 0, columns)
            3 -> scrollback.clear()
        }
    }

    private fun insertChars(n: Int) {
        val row = grid[cursorRow].array()
        val at = cursorCol * CellData.BYTES
        splitWide(cursorRow, cursorCol)
        System.arraycopy(row, at, row, at + n * CellData.BYTES, (columns - cursorCol - n) * CellData.BYTES)
        for (col in cursorCol until cursorCol + n) blank(grid[cursorRow], col)
        // A wide character pushed half past the margin loses its lead too.
        if (grid[cursorRow].getInt((columns - 1) * CellData.BYTES + CellData.WIDTH) == 2) blank(grid[cursorRow], columns - 1)
    }

    private fun deleteChars(n: Int) {
        val row = grid[cursorRow].array()
        val at = cursorCol * CellData.BYTES
        splitWide(cursorRow, cursorCol)
        splitWide(cursorRow, cursorCol + n - 1)
        System.arraycopy(row, at + n * CellData.BYTES, row, at, (columns - cursorCol - n) * CellData.BYTES)
        for (col in columns - n until columns) blank(grid[cursorRow], col)
    }

    // ---- cursor and scrolling ----

    /** [region] keeps vertical moves inside the scroll region when the cursor starts inside it. */
    private fun moveTo(row: Int, col: Int, region: Boolean = false) {
        val inside = region && cursorRow in top..bottom
        cursorRow = row.coerceIn(if (inside) top else 0, if (inside) bottom else rows - 1)
        cursorCol = col.coerceIn(0, columns - 1)
        wrapPending = false
    }

    private fun lineFeed() {
        wrapPending = false
        if (cursorRow == bottom) shiftUp(top, bottom) else if (cursorRow < rows - 1) cursorRow++
    }

    private fun reverseIndex() {
        if (cursorRow == top) shiftDown(top, bottom) else if (cursorRow > 0) cursorRow--
    }

    /** Moves rows [from]..[to] up one, a blank row entering at [to]; the top line of the main screen goes to the scrollback. */
    private fun shiftUp(from: Int, to: Int) {
        val row = if (from == 0 && !alternate) retire(0) else { packed.removeAt(from); grid.removeAt(from) }
        clearRow(row)
        grid.add(to, row)
        packed.add(to, null)
    }

    private fun shiftDown(from: Int, to: Int) {
        val row = grid.removeAt(to)
        packed.removeAt(to)
        clearRow(row)
        grid.add(from, row)
        packed.add(from, null)
    }

    /** Removes screen row [row] into the scrollback and returns its buffer for reuse. */
    private fun retire(row: Int): ByteBuffer {
        keep(screenLine(row))
        packed.removeAt(row)
        return grid.removeAt(row)
    }

    private fun keep(line: TerminalLine) {
        scrollback.addLast(line)
        if (scrollback.size > SCROLLBACK) scrollback.removeFirst()
        scrolledLines++
    }

    private fun clearRow(row: ByteBuffer) { for (col in 0 until columns) blank(row, col) }

    private fun blankRow(): ByteBuffer = ByteBuffer.allocate(columns * CellData.BYTES).also(::clearRow)

    private fun pack(row: ByteBuffer): PackedCells =
        PackedCells.Builder(columns).apply { read(row, 0, columns) }.build()

    /** Writes packed cells back onto grid row [row], dropping a wide character cut by the margin. */
    private fun restore(row: Int, cells: PackedCells) {
        clearRow(grid[row])
        for (col in 0 until minOf(columns, cells.size)) {
            if (cells.width(col) == 2 && col == columns - 1) continue
            cells.writeRecord(grid[row], col * CellData.BYTES, col)
        }
    }

    private fun saveCursor() { saved = intArrayOf(cursorRow, cursorCol, fg, bg, flags) }

    private fun restoreCursor() {
        moveTo(saved[0], saved[1])
        fg = saved[2]; bg = saved[3]; flags = saved[4]
    }

    private fun reset() {
        if (alternate) mode(1047, false)
        fg = defaultFg; bg = defaultBg; flags = 0; link = 0
        top = 0; bottom = rows - 1
        autowrap = true; cursorVisible = true; applicationCursor = false; bracketedPaste = false
        for (r in 0 until rows) erase(r, 0, columns)
        moveTo(0, 0)
    }

    // ---- used by InlineImageProtocol ----

    /** Moves the cursor down [lines] lines, scrolling as output would, and back to column 0. */
    internal fun advanceLines(lines: Int) {
        repeat(lines) { lineFeed() }
        cursorCol = 0
    }

    /** The absolute line of the cursor: scrolled-off lines plus the screen row. */
    internal val cursorLine: Long get() = scrolledLines + cursorRow

    internal fun reply(text: String) = send(text)

    private fun palette(index: Int): Int = when {
        index < 16 -> ANSI[index]
        index < 232 -> (index - 16).let { cube(it / 36) shl 16 or (cube(it / 6 % 6) shl 8) or cube(it % 6) }
        else -> (8 + (index - 232) * 10).let { it shl 16 or (it shl 8) or it }
    }

    private fun cube(level: Int) = if (level == 0) 0 else 55 + level * 40

    companion object {
        const val SCROLLBACK = 2000

        private val ANSI = intArrayOf(
            0x000000, 0xCD0000, 0x00CD00, 0xCDCD00, 0x0000EE, 0xCD00CD, 0x00CDCD, 0xE5E5E5,
            0x7F7F7F, 0xFF0000, 0x00FF00, 0xFFFF00, 0x5C5CFF, 0xFF00FF, 0x00FFFF, 0xFFFFFF,
        )

        private val LETTERS = listOf(
            Key.A, Key.B, Key.C, Key.D, Key.E, Key.F, Key.G, Key.H, Key.I, Key.J, Key.K, Key.L, Key.M,
            Key.N, Key.O, Key.P, Key.Q, Key.R, Key.S, Key.T, Key.U, Key.V, Key.W, Key.X, Key.Y, Key.Z,
        )

        private val FUNCTION_KEYS = mapOf(
            Key.F1 to "\u001bOP", Key.F2 to "\u001bOQ", Key.F3 to "\u001bOR", Key.F4 to "\u001bOS",
            Key.F5 to "\u001b[15~", Key.F6 to "\u001b[17~", Key.F7 to "\u001b[18~", Key.F8 to "\u001b[19~",
            Key.F9 to "\u001b[20~", Key.F10 to "\u001b[21~", Key.F11 to "\u001b[23~", Key.F12 to "\u001b[24~",
        )

        /** Columns a code point takes: 0 for marks and joiners, 2 for East Asian wide and emoji. */
        fun charWidth(cp: Int): Int {
            val type = Character.getType(cp)
            if (type == Character.NON_SPACING_MARK.toInt() || type == Character.ENCLOSING_MARK.toInt() ||
                cp == 0x200D || cp in 0xFE00..0xFE0F
            ) return 0
            return if (WIDE.any { cp in it }) 2 else 1
        }

        private val WIDE = listOf(
            0x1100..0x115F, 0x2E80..0x303E, 0x3041..0x33FF, 0x3400..0x4DBF, 0x4E00..0x9FFF,
            0xA000..0xA4CF, 0xAC00..0xD7A3, 0xF900..0xFAFF, 0xFE30..0xFE4F, 0xFF00..0xFF60,
            0xFFE0..0xFFE6, 0x1F300..0x1F64F, 0x1F900..0x1F9FF, 0x20000..0x3FFFD,
        )
    }
}
