/*
 * The emulator's public face: a program's output goes in through writeInput from any thread, the
 * keys the user types come out through the factory's onKeyboardInput, and close stops it.
 * TerminalEmulatorFactory.create builds the one implementation, TerminalEmulatorImpl.
 */
package org.talrelix.terminal

import android.os.Looper
import androidx.compose.ui.graphics.Color

interface TerminalEmulator {
    fun writeInput(bytes: ByteArray)
    fun writeInput(bytes: ByteArray, offset: Int, length: Int)
    fun close()
}

/** A new screen size, handed to onResize once per change. */
data class TerminalSize(val rows: Int, val columns: Int)

object TerminalEmulatorFactory {
    /** Output is parsed on [looper]'s thread, which is also the thread the view reads rows on. */
    fun create(
        looper: Looper,
        initialRows: Int,
        initialCols: Int,
        defaultForeground: Color,
        defaultBackground: Color,
        onKeyboardInput: (ByteArray) -> Unit,
        onResize: (TerminalSize) -> Unit,
    ): TerminalEmulator = TerminalEmulatorImpl(
        looper, initialRows, initialCols, defaultForeground, defaultBackground, onKeyboardInput, onResize,
    )
}
