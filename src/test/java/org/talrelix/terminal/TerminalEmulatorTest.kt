/*
 * The emulator: output recorded from ls --color, vi and top on a 12x40 pty becomes the rows,
 * colours and attributes those programs drew, leaving vi restores the shell's screen, and typed
 * keys and replies reach the program. Then the rules it rests on.
 */
package org.talrelix.terminal

import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Drives a 12x40 emulator on Robolectric's main looper with raw bytes, then checks the cells it
 * draws, the bytes it sends back and the sizes it reports. Replies, keys and pastes collect in
 * sent, and reported sizes in sizes. Recorded program output tests whole screens. The other tests
 * cover cursor clamping, wrapping, scroll regions, erasing, UTF-8 split across writes, resizing
 * with scrollback and image uploads.
 */
@RunWith(RobolectricTestRunner::class)
class TerminalEmulatorTest {
    private val sent = StringBuilder()
    private val sizes = mutableListOf<TerminalSize>()
    /**
     * Cast to the implementation to reach cursorRow, scrollback, imageStore and the mode flags.
     */
    private val emulator = TerminalEmulatorFactory.create(
        Looper.getMainLooper(), 12, 40, Color(0xFFE6EDF3), Color(0xFF0B0F14),
        { sent.append(String(it)) }, { sizes += it },
    ) as TerminalEmulatorImpl

    private fun feed(bytes: ByteArray) {
        emulator.writeInput(bytes)
        // Runs the work queued on the main looper, which the emulator was given, so assertions see
        // the fed bytes.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun feed(text: String) = feed(text.toByteArray())
    /**
     * Trailing blanks fill each row to the full width, so they are trimmed before comparing.
     */
    private fun row(r: Int) = emulator.screenLine(r).cells.text().trimEnd()
    private fun cells(r: Int) = emulator.screenLine(r).cells
    private fun recorded(name: String) = javaClass.getResourceAsStream("/recorded/$name")!!.readBytes()

    @Test
    fun recordedProgramsDrawTheirScreens() {
        val vi = recorded("vi.rec")
        // ISO-8859-1 maps each byte to one char, so this index is a byte offset for copyOfRange.
        val quit = String(vi, Charsets.ISO_8859_1).indexOf(":q")
        // Fed in pieces, as a socket delivers it.
        vi.copyOfRange(0, quit).toList().chunked(7).forEach { feed(it.toByteArray()) }
        assertEquals("hello vi", row(0))
        assertEquals(Color(0xFF5C5CFF), cells(2).foreground(0))
        assertEquals("second line", row(1))
        assertTrue(emulator.alternate && emulator.applicationCursor && emulator.bracketedPaste)
        // vi asked for the cursor position and the terminal's identity.
        assertEquals("\u001b[2;2R\u001b[3;1R\u001b[>1;10;0c", sent.toString())
        emulator.key(Key.DirectionUp)
        emulator.paste("p")
        // With application cursor mode on, Up gives ESC O A; with bracketed paste on, the text is
        // wrapped in 200~ and 201~.
        assertTrue(sent.endsWith("\u001bOA\u001b[200~p\u001b[201~"))

        feed(vi.copyOfRange(quit, vi.size))
        assertEquals(listOf("shell-line", "/etc/hostname  /tmp  /usr", "after-vi"), (0..2).map(::row))
        val tmp = row(1).indexOf("/tmp")
        assertEquals(Color(0xFF000000), cells(1).foreground(tmp))
        assertEquals(Color(0xFF00CD00), cells(1).background(tmp))
        assertEquals(1, cells(1).flags(0) and 1)
        emulator.key(Key.DirectionUp)
        // Once vi has left, Up gives the normal ESC [ A.
        assertTrue(sent.endsWith("\u001b[A"))

        feed(recorded("top.rec"))
        val header = (0 until 12).first { "PID USER" in row(it) }
        assertEquals(32, cells(header).flags(3) and 32)
    }

    @Test
    fun cursorStopsAtMarginsAndWideCharactersWrapWhole() {
        // Row 5, column 35, then 20 right clamps to column 40 (index 39) and 99 down clamps to row
        // 12 (index 11).
        feed("\u001b[5;35H\u001b[20C\u001b[99B")
        assertEquals(11 to 39, emulator.cursorRow to emulator.cursorCol)
        // The 41st character wraps; the 40th leaves the cursor on the last column.
        feed("\u001b[1;1H" + "x".repeat(40))
        assertEquals(0 to 39, emulator.cursorRow to emulator.cursorCol)
        feed("y")
        assertEquals("y", row(1))
        // A wide character at column 40 needs two cells, so it moves whole to the next row and
        // leaves row 3 empty.
        feed("\u001b[3;40H\u4e2d")
        assertEquals("", row(2))
        assertEquals("\u4e2d", row(3))
        assertEquals(2, cells(3).width(0))
        // With autowrap off, the last five z's overwrite the last column.
        feed("\u001b[?7l\u001b[5;1H" + "z".repeat(45))
        assertEquals("z".repeat(40), row(4))
    }

    @Test
    fun scrollRegionAndEraseTouchOnlyTheirCells() {
        feed("top\r\nr1\r\nr2\r\nr3\r\nr4")
        // Line feed at the region's bottom row 4 scrolls only rows 2-4, so r1 is dropped, row 4 is
        // blanked and r4 stays. No scrollback results, because the region does not start at the
        // top.
        feed("\u001b[2;4r\u001b[4;1H\n")
        assertEquals(listOf("top", "r2", "r3", "", "r4"), (0..4).map(::row))
        assertTrue(emulator.scrollback.isEmpty())
        // Erase to end from column 3 leaves "ab", erase to start through column 3 leaves "   def",
        // and erasing 2 characters at column 2 leaves "a  def".
        feed("\u001b[r\u001b[1;1Habcdef\u001b[1;3H\u001b[K\u001b[2;1Habcdef\u001b[2;3H\u001b[1K\u001b[3;1Habcdef\u001b[3;2H\u001b[2X")
        assertEquals(listOf("ab", "   def", "a  def"), (0..2).map(::row))
        feed("\u001b[5;1H\u001b[J")
        assertEquals("", row(4))
    }

    @Test
    fun splitUtf8DecodesWholeAndResizeKeepsTheCursorLine() {
        // Five bytes, 2 for é and 3 for 中, fed as 1, 3 and 1, so both characters are split.
        val bytes = "\u00e9\u4e2d".toByteArray()
        feed(bytes.copyOfRange(0, 1))
        feed(bytes.copyOfRange(1, 4))
        feed(bytes.copyOfRange(4, bytes.size))
        assertEquals("\u00e9\u4e2d", row(0))
        feed("\u001b[12;1Hcursor line")
        emulator.resize(8, 20)
        emulator.resize(8, 20)
        assertEquals(listOf(TerminalSize(8, 20)), sizes)
        assertEquals("cursor line", row(7))
        // Shrinking from 12 to 8 rows with the cursor on the bottom row pushes the top 4 rows into
        // scrollback.
        assertEquals(4, emulator.scrollback.size)
        assertEquals("\u00e9\u4e2d", emulator.scrollback.first().cells.text().trimEnd())
        // A program's rows leave no scrollback, and the main screen comes back with its cursor line.
        feed("\u001b[?1049h" + "vi\r\n".repeat(7))
        emulator.resize(4, 20)
        feed("\u001b[?1049l")
        // Shrinking to 4 rows while on the alternate screen drops 4 more main-screen rows on
        // return, giving 8.
        assertEquals("cursor line" to 8, row(3) to emulator.scrollback.size)
    }

    @Test
    fun imageUploadsComeInChunksAnswerAndKeepToTheLimit() {
        // Builds a kitty graphics APC: ESC _ G, the keys, a semicolon, the base64 payload and ESC
        // \.
        fun apc(keys: String, data: ByteArray = ByteArray(0)) = feed("\u001b_G$keys;${java.util.Base64.getEncoder().encodeToString(data)}\u001b\\")
        // 2x2 pixels at 3 bytes each (f=24). The first upload sends them in two chunks, with m=1
        // meaning more follow.
        val pixels = ByteArray(12) { 0x40 }
        apc("a=T,f=24,s=2,v=2,i=3,c=1,r=2,m=1", pixels.copyOfRange(0, 6))
        apc("m=0", pixels.copyOfRange(6, 12))
        assertEquals("\u001b_Gi=3;OK\u001b\\", sent.toString())
        assertEquals(listOf(ImageSlice(1, 0, 0, 1, 2)), emulator.imageStore.slices(0, 12))
        // The image takes r=2 rows, so the cursor moves down 2.
        assertEquals(2, emulator.cursorRow)

        emulator.imageStore.limits = ImageStore.Limits(maxPixels = 2)
        apc("a=T,f=24,s=2,v=2,i=4,q=1", pixels)
        // With q=1, the OK reply is suppressed but the error is still sent.
        assertTrue(sent.endsWith("\u001b_Gi=4;E2BIG:pixel stream exceeds limit\u001b\\"))
        apc("a=p,i=4,q=2")
        apc("a=d,d=i,i=3,q=1")
        assertEquals(emptyList<ImageSlice>(), emulator.imageStore.slices(0, 12))
        // Only two replies were sent: the OK for image 3 and the E2BIG for image 4.
        assertEquals(2, sent.split("\u001b_G").size - 1)
    }
}
