/*
 * The touch job from the start, with a session open: a tap focuses and shows the keyboard, a link
 * opens, a double tap copies a word, a handle drag extends it, a long press selects, a drag shows
 * scrollback, "Scroll to top" reaches the oldest line, a drag on the alternate screen sends pages,
 * and a pinch zooms.
 */
package com.ralmeria.leahcim.terminal

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Move
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Press
import androidx.compose.ui.input.pointer.PointerEventType.Companion.Release
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.nio.file.Files
import java.time.Duration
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
    fun gesturesWorkTheTerminal() = TestSshServer(File(Files.createTempDirectory("ssh").toFile(), "host.ser")).use { server ->
        val app = RuntimeEnvironment.getApplication()
        Vault.init(app)
        server.trustIn(app)
        val activity = startWith(hostAt(server.port))
        activity.click("Connect")
        val session = Sessions.open.single()
        val emulator = session.emulator as TerminalEmulatorImpl
        session.send("printf 'line-%s\\r\\n' $(seq 1 100); printf '\\033]8;;https://example.org/x\\033\\\\link\\033]8;;\\033\\\\\\r\\n'\n")
        assertTrue(activity.settle(10000) { "link" in session.text() })
        val terminal = activity.nodes().first { it.config.getOrNull(SemanticsActions.CustomActions) != null }
        val box = terminal.boundsInRoot
        val paint = TerminalTextPaint().apply { textSize = 14 * 2.75f }
        fun cell(row: Int, col: Int) = Offset(box.left + (col + 0.5f) * paint.cellWidth, box.top + (row + 0.5f) * paint.fontSpacing)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        fun copied() = clipboard!!.primaryClip?.getItemAt(0)?.text.toString()
        val linkRow = emulator.cursorRow - 1

        activity.tap(cell(linkRow - 1, 2))
        assertTrue(shadowOf(app.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
        activity.tap(cell(linkRow, 1), afterMillis = 1000)
        assertEquals(Intent.ACTION_VIEW to "https://example.org/x", shadowOf(app).nextStartedActivity.let { it.action to it.dataString })

        activity.tap(cell(linkRow - 1, 2), afterMillis = 1000)
        activity.tap(cell(linkRow - 1, 2), afterMillis = 100)
        assertEquals("line-100", copied())
        // The start handle sits under the word's first cell; dragged up, the selection grows.
        val handle = cell(linkRow - 1, 0) + Offset(0f, paint.fontSpacing / 2)
        activity.touch(Press, listOf(handle))
        activity.touch(Move, listOf(handle - Offset(0f, paint.fontSpacing * 2)))
        activity.touch(Release, listOf(handle - Offset(0f, paint.fontSpacing * 2)))
        assertTrue(copied().endsWith("\nline-100") && copied().length > 9)

        activity.tap(cell(linkRow - 2, 6), afterMillis = 1000)
        activity.touch(Press, listOf(cell(linkRow - 2, 0)), afterMillis = 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        activity.touch(Move, listOf(cell(linkRow - 2, 3)))
        activity.touch(Release, listOf(cell(linkRow - 2, 3)), afterMillis = 600)
        assertEquals("line", copied())

        // A drag down of ten rows shows ten older lines at the top.
        val top = cell(0, 2)
        activity.tap(top, afterMillis = 1000); activity.tap(top, afterMillis = 100)
        val firstShown = copied().removePrefix("line-").toInt()
        // Dragged away from the selection's handles.
        val free = cell(0, 30)
        activity.touch(Press, listOf(free), afterMillis = 1000)
        activity.touch(Move, listOf(free + Offset(0f, paint.fontSpacing * 10)))
        activity.touch(Release, listOf(free + Offset(0f, paint.fontSpacing * 10)))
        activity.tap(top, afterMillis = 1000); activity.tap(top, afterMillis = 100)
        assertEquals("line-${firstShown - 10}", copied())
        terminal.config[SemanticsActions.CustomActions].single { it.label == "Scroll to top" }.action()
        activity.settle(100)
        activity.tap(top, afterMillis = 1000); activity.tap(top, afterMillis = 100)
        assertEquals("line-1", copied())

        session.send("printf '\\033[?1049h'; cat -v\n")
        assertTrue(activity.settle(5000) { emulator.alternate })
        activity.touch(Press, listOf(free), afterMillis = 1000)
        activity.touch(Move, listOf(free + Offset(0f, box.height * 0.6f)))
        activity.touch(Release, listOf(free + Offset(0f, box.height * 0.6f)))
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
