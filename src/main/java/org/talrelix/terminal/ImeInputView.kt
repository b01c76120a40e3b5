/*
 * The soft keyboard's way into the terminal: an Android View whose InputConnection hands committed
 * text, key events and pastes to the emulator, which encodes them. showIme and hideIme go through the
 * InputMethodManager, and shortcutMode chooses the EditorInfo the keyboard is opened with.
 */
package org.talrelix.terminal

import android.content.ClipboardManager
import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.input.key.Key

class ImeInputView internal constructor(
    context: Context,
    private val emulator: TerminalEmulatorImpl,
) : View(context) {
    var shortcutMode = ImeShortcutInputMode.DISABLED

    init { isFocusable = true; isFocusableInTouchMode = true }

    override fun onCheckIsTextEditor() = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        // TYPE_NULL makes keyboards send raw key events; FORCE_ASCII asks for a plain ASCII layout
        // without suggestions; DISABLED is an ordinary text keyboard without suggestions.
        outAttrs.inputType = when (shortcutMode) {
            ImeShortcutInputMode.TYPE_NULL -> InputType.TYPE_NULL
            ImeShortcutInputMode.FORCE_ASCII -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            ImeShortcutInputMode.DISABLED -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or
            (if (shortcutMode == ImeShortcutInputMode.FORCE_ASCII) EditorInfo.IME_FLAG_FORCE_ASCII else 0)
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                emulator.send(text.toString().replace('\n', '\r'))
                // The commit replaces any word still being composed, which must not be sent later.
                editable?.clear()
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                repeat(beforeLength) { emulator.key(Key.Backspace) }
                return true
            }

            // A keyboard's paste button arrives here; the emulator marks it as pasted text.
            override fun performContextMenuAction(id: Int): Boolean {
                if (id != android.R.id.paste) return super.performContextMenuAction(id)
                context.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.coerceToText(context)?.let { emulator.paste(it.toString()) }
                return true
            }

            override fun sendKeyEvent(event: KeyEvent): Boolean {
                // A word the keyboard finishes composing comes as one ACTION_MULTIPLE event with its text.
                event.characters?.let { emulator.send(it.replace('\n', '\r')); return true }
                if (event.action != KeyEvent.ACTION_DOWN) return true
                KEYS[event.keyCode]?.let { emulator.key(it) }
                    ?: event.unicodeChar.takeIf { it != 0 }?.let { emulator.send(String(Character.toChars(it))) }
                return true
            }
        }
    }

    fun showIme() {
        requestFocus()
        context.getSystemService(InputMethodManager::class.java).showSoftInput(this, 0)
    }

    fun hideIme() {
        context.getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(windowToken, 0)
    }
}

/** Keyboard keys without a character, as the emulator's keys; a keyboard's cursor swipe sends the arrows. */
private val KEYS = mapOf(
    KeyEvent.KEYCODE_ENTER to Key.Enter, KeyEvent.KEYCODE_DEL to Key.Backspace, KeyEvent.KEYCODE_FORWARD_DEL to Key.Delete,
    KeyEvent.KEYCODE_TAB to Key.Tab, KeyEvent.KEYCODE_ESCAPE to Key.Escape,
    KeyEvent.KEYCODE_DPAD_UP to Key.DirectionUp, KeyEvent.KEYCODE_DPAD_DOWN to Key.DirectionDown,
    KeyEvent.KEYCODE_DPAD_LEFT to Key.DirectionLeft, KeyEvent.KEYCODE_DPAD_RIGHT to Key.DirectionRight,
    KeyEvent.KEYCODE_MOVE_HOME to Key.MoveHome, KeyEvent.KEYCODE_MOVE_END to Key.MoveEnd,
    KeyEvent.KEYCODE_PAGE_UP to Key.PageUp, KeyEvent.KEYCODE_PAGE_DOWN to Key.PageDown,
)
