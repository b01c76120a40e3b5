/*
 * When the effect leaves composition, this calls clearShaping on the shared terminal text paint.
 */
package org.talrelix.terminal

import androidx.compose.runtime.DisposableEffectResult

internal class TextPaintClearDisposer(private val textPaint: TerminalTextPaint) : DisposableEffectResult {
    override fun dispose() {
        textPaint.clearShaping()
    }
}
