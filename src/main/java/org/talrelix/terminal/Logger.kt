/*
 * The library's log, written through android.util.Log under one tag.
 */
package org.talrelix.terminal

import android.util.Log

internal class TerminalLogger(private val tag: String) {
    fun debug(message: String) { Log.d(tag, message) }
}

internal val logger = TerminalLogger("TalrelixTerminal")
