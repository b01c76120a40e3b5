/*
 * Counts taps for the terminal, whether a finger's or an accessibility service's click: a second
 * tap within the double-tap time and near the first makes a double tap.
 */
package org.talrelix.terminal

import androidx.compose.ui.geometry.Offset

internal class TerminalWithAccessibilityTapTracker(private val doubleTapMillis: Long) {
    private var lastTime = Long.MIN_VALUE
    private var lastPosition = Offset.Zero

    /** 2 for the second tap of a double tap, else 1; a double tap starts the count afresh. */
    fun tap(timeMillis: Long, position: Offset, slopSquared: Float): Int {
        val double = lastTime != Long.MIN_VALUE && timeMillis - lastTime <= doubleTapMillis &&
            (position - lastPosition).getDistanceSquared() <= slopSquared * 4
        lastTime = if (double) Long.MIN_VALUE else timeMillis
        lastPosition = position
        return if (double) 2 else 1
    }
}
