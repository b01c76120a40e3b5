/*
 * When the effect is disposed, this bumps a shared atomic counter. Any generation number read
 * before disposal then no longer equals the current value.
 */
package org.talrelix.terminal

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.atomic.AtomicLong

internal class ResizeGenerationDisposer(private val resizeGeneration: AtomicLong) : DisposableEffectResult {
    override fun dispose() {
        resizeGeneration.incrementAndGet()
    }
}
