/*
 * On disposal, this sends the emulator's image store a fixed ImageViewport. It is built from zero,
 * an empty list, 1f for both float arguments, 0L and false, whatever viewport was set before.
 */
package org.talrelix.terminal

import androidx.compose.runtime.DisposableEffectResult

internal class ImageStoreViewportDisposer(private val terminalEmulator: TerminalEmulatorImpl) : DisposableEffectResult {
    override fun dispose() {
        terminalEmulator.imageStore.updateViewport(
            ImageViewport(
                0,
                emptyList(),
                1f,
                1f,
                0L,
                false,
            )
        )
    }
}
