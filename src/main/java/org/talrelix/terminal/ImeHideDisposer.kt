/*
 * On disposal, this logs and then hides the soft keyboard through the input view captured at
 * construction. If that view is null, only the log runs.
 */
package org.talrelix.terminal

import androidx.compose.runtime.DisposableEffectResult

internal class ImeHideDisposer(private val currentInputView: ImeInputView?) : DisposableEffectResult {
    override fun dispose() {
        logger.debug("Disposing Terminal - hiding IME")
        currentInputView?.hideIme()
    }
}
