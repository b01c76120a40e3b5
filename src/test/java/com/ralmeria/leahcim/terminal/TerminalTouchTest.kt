/*
 * Touch from the start, with a session open: a tap focuses and shows the keyboard, a link
 * opens, a double tap copies a word, a handle drag extends it, a long press selects, a drag shows
 * scrollback, "Scroll to top" reaches the oldest line, a drag on the alternate screen sends pages,
 * and a pinch zooms.
 */
package com.ralmeria.leahcim.terminal

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.composeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Move
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Press
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Release
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.jetbrains.skia.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.talrelix.terminal.TerminalEmulatorImpl
import org.talrelix.terminal.TerminalTextPaint

@RunWith(RobolectricTestRunner::class)
class TerminalTouchTest {
    @Test
    fun gesturesWorkTheTerminal() = TestSshServer().use { server ->
        val app = RuntimeEnvironment.getApplication()
        val (activity, session) = server.connect()
        val emulator = session.emulator as TerminalEmulatorImpl
        session.send("printf 'line-%s\\r\\n' $(seq 1 100); printf '\\033]8;;https://example.org/x\\033\\\\link\\033]8;;\\033\\\\\\r\\n'\n")
        assertTrue(activity.settle(10000) { "link" in session.text() })
        val terminal = activity.nodes().first { it.config.getOrNull(SemanticsActions.CustomActions) != null }
        val box = terminal.boundsInRoot
        val paint = TerminalTextPaint().apply { textSize = 14 * 2.75f }
        fun cell(row: Int, col: Int) = Offset(box.left + (col + 0.5f) * paint.cellWidth, box.top + (row + 0.5f) * paint.fontSpacing)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        fun copied() = clipboard!!.primaryClip?.getItemAt(0)?.text.toString()
        /** Double-taps [at] and returns the word it copied. */
        fun wordAt(at: Offset): String {
            activity.tap(at, afterMillis = 1000)
            activity.tap(at, afterMillis = 100)
            return copied()
        }
        val linkRow = emulator.cursorRow - 1

        activity.tap(cell(linkRow - 1, 2))
        assertTrue(shadowOf(app.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        activity.tap(cell(linkRow, 1), afterMillis = 1000)
        assertEquals(Intent.ACTION_VIEW to "https://example.org/x", shadowOf(app).nextStartedActivity.let { it.action to it.dataString })

        assertEquals("line-100", wordAt(cell(linkRow - 1, 2)))
        // The start handle shows under the word's first cell; dragged up, the selection grows.
        val handle = cell(linkRow - 1, 0) + Offset(0f, paint.fontSpacing / 2)
        assertEquals(0xFF3A5A8C.toInt(), Bitmap.makeFromImage(activity.composeScene!!.render()).getColor(handle.x.toInt(), handle.y.toInt() + 4))
        activity.drag(handle, Offset(0f, -paint.fontSpacing * 2))
        assertTrue(copied().endsWith("\nline-100") && copied().length > 9)

        activity.tap(cell(linkRow - 2, 6), afterMillis = 1000)
        activity.touch(Press, listOf(cell(linkRow - 2, 0)), afterMillis = 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        activity.touch(Move, listOf(cell(linkRow - 2, 3)))
        activity.touch(Release, listOf(cell(linkRow - 2, 3)), afterMillis = 600)
        assertEquals("line", copied())

        // A drag down of ten rows shows ten older lines at the top.
        val top = cell(0, 2)
        val firstShown = wordAt(top).removePrefix("line-").toInt()
        // Dragged away from the selection's handles.
        val free = cell(0, 30)
        activity.drag(free, Offset(0f, paint.fontSpacing * 10), afterMillis = 1000)
        assertEquals("line-${firstShown - 10}", wordAt(top))
        terminal.config[SemanticsActions.CustomActions].single { it.label == "Scroll to top" }.action()
        activity.settle(100)
        assertEquals("Welcome", wordAt(top))

        session.send("printf '\\033[?1049h'; cat -v\n")
        assertTrue(activity.settle(5000) { emulator.alternate })
        activity.drag(free, Offset(0f, box.height * 0.6f), afterMillis = 1000)
        assertTrue(activity.settle(5000) { "^[[5~" in session.text() })

        val columns = emulator.columns
        val a = Offset(box.center.x - 100, box.center.y)
        val b = Offset(box.center.x + 100, box.center.y)
        activity.touch(Press, listOf(a), afterMillis = 1000)
        activity.touch(Press, listOf(a, b))
        activity.touch(Move, listOf(a - Offset(200f, 0f), b + Offset(200f, 0f)))
        activity.touch(Release, listOf(a - Offset(200f, 0f), b + Offset(200f, 0f)))
        assertTrue(activity.settle(2000) { emulator.columns < columns })
    }
}
