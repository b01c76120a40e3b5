/*
 * Jumps the scroll position straight to its maximum, which this code treats as the top, with no
 * animation. The maximum is read from its State at call time, so it reflects the latest scrollback
 * size.
 */
package org.talrelix.terminal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State

internal class ScrollToTop(
    private val scrollOffset: Animatable<Float, AnimationVector1D>,
    private val maxScrollState: State<Float>,
) {
    suspend fun scrollToTop() {
        scrollOffset.snapTo(maxScrollState.value)
    }
}
