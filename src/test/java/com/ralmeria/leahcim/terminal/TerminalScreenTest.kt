/*
 * The view and inline images from the start, with a session open to an SSH server on loopback:
 * the screen shows coloured output, right-to-left runs in their cells, keys typed through key events
 * and the soft keyboard reach the shell, a new view size reaches the server as the pty size, and images a program sends show in
 * the screen until deleted.
 */
package com.ralmeria.leahcim.terminal

import android.app.Activity
import android.graphics.Bitmap
import android.util.Base64
import android.view.KeyEvent as AndroidKeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.activity.compose.composeScene
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Constraints
import java.awt.Component
import java.awt.event.KeyEvent
import java.io.ByteArrayOutputStream
import java.util.zip.DeflaterOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.talrelix.terminal.ImeInputView
import org.talrelix.terminal.TerminalEmulatorImpl
import org.talrelix.terminal.TerminalTextPaint

@RunWith(RobolectricTestRunner::class)
class TerminalScreenTest {
    private val server = TestSshServer()

    /** Screen pixels of colour [rgb]. */
    private fun Activity.count(rgb: Int): Int {
        val bgra = org.jetbrains.skia.Bitmap.makeFromImage(composeScene!!.render()).readPixels()!!
        return (bgra.indices step 4).count { bgra[it + 2] == (rgb shr 16).toByte() && bgra[it + 1] == (rgb shr 8).toByte() && bgra[it] == rgb.toByte() }
    }

    /** Key presses as the desktop host turns AWT events into Compose ones. */
    private fun Activity.type(text: String, modifiers: Int = 0) = text.forEach { c ->
        val awt = KeyEvent(object : Component() {}, KeyEvent.KEY_PRESSED, 0, modifiers,
            if (modifiers != 0) KeyEvent.getExtendedKeyCodeForChar(c.code) else KeyEvent.VK_UNDEFINED, c)
        val native = Class.forName("androidx.compose.ui.input.key.KeyEvent_desktopKt").getMethod("toComposeEvent", KeyEvent::class.java).invoke(null, awt)
        composeScene!!.sendKeyEvent(ComposeKeyEvent(native))
    }

    private fun View.find(): ImeInputView? = this as? ImeInputView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }

    @Test
    fun showsColouredOutputTakesKeysAndFollowsTheViewSize() = server.use {
        val (activity, session) = server.connect()
        // A row that starts right-to-left keeps its runs in their cells, each in its own colour.
        session.send("printf '\\033[32mשלום \\033[31mRED\\033[0m\\n'\n")
        assertTrue(activity.settle(5000) { activity.count(0xCD0000) > 50 })
        val emulator = session.emulator as TerminalEmulatorImpl
        val row = (0 until emulator.rows).map { emulator.screenLine(it).cells }.first { "RED" in it.text() }
        assertEquals(listOf(0 to 4, 1 to 1, 2 to 3), TerminalTextPaint().shaping(row).clusters.take(3).map { it.visual to it.columns })

        // cat -v shows what keys, the soft keyboard's text and composed words, Alt+b and the
        // keyboard's up arrow send.
        session.send("echo cat-$((1+2)); cat -v\n")
        activity.settle(5000) { "cat-3" in session.text() }
        activity.tap(Offset(500f, 1000f))
        activity.type("key")
        val ime = activity.window.decorView.find()!!.onCreateInputConnection(EditorInfo())
        ime.commitText("i", 1)
        ime.setComposingText("me", 1)
        ime.finishComposingText()
        ime.commitText("-", 1)
        activity.type("b", KeyEvent.ALT_DOWN_MASK)
        ime.sendKeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_DOWN, AndroidKeyEvent.KEYCODE_DPAD_UP))
        activity.type("j", KeyEvent.CTRL_DOWN_MASK)
        assertTrue(activity.settle(5000) { "keyime-^[b^[[A" in session.text() })

        val env = server.shell!!.environment.env
        assertEquals(emulator.columns.toString() to emulator.rows.toString(), env["COLUMNS"] to env["LINES"])
        val before = emulator.columns
        activity.composeScene!!.constraints = Constraints(maxWidth = 540, maxHeight = 1000)
        assertTrue(activity.settle(5000) { emulator.columns < before && env["COLUMNS"] == emulator.columns.toString() })
        assertEquals(emulator.rows.toString(), env["LINES"])
    }

    @Test
    fun showsImagesAProgramSendsUntilDeleted() = server.use {
        val (activity, session) = server.connect()
        // The PNG is sent deflated (o=z).
        val png = ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF123456.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val rgb = ByteArray(48) { byteArrayOf(0x65, 0x43, 0x21)[it % 3] }
        // q=2: the shell is not reading replies, so none are asked for.
        fun send(keys: String, data: ByteArray) = session.send("printf '\\033_G$keys;${Base64.encodeToString(data, Base64.NO_WRAP)}\\033\\\\'\n")
        send("a=T,f=100,o=z,i=1,q=2", png.toByteArray())
        send("a=T,f=24,s=4,v=4,i=2,q=2", rgb)
        assertTrue(activity.settle(5000) { activity.count(0x123456) > 100 && activity.count(0x654321) > 100 })
        send("a=d,d=I,i=1,q=2", ByteArray(0))
        assertTrue(activity.settle(5000) { activity.count(0x123456) == 0 })
        assertTrue(activity.count(0x654321) > 100)
    }
}
