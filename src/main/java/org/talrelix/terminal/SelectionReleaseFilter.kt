/*
 * Picks the value a finger meant when it lifted: callers record each value as it changes, in time
 * order, then ask for the result at release. A bounded queue of distinct consecutive samples lets
 * a value held longer beat a last-moment flicker.
 */
package org.talrelix.terminal

/**
 * Keeps the last few distinct values with the time each one was first seen, so that a value held
 * for a while before release can win over one that only appeared just before it.
 */
class SelectionReleaseFilter<T>(private val capacity: Int = 5) {
    private data class Sample<T>(val value: T, val timeMillis: Long)

    private val samples = ArrayDeque<Sample<T>>()

    fun record(value: T, timeMillis: Long) {
        /**
         * Repeats are dropped, so each sample keeps the time its value first appeared.
         */
        if (samples.lastOrNull()?.value == value) return
        samples.addLast(Sample(value, timeMillis))
        if (samples.size > capacity) samples.removeFirst()
    }

    /**
     * Returns the newest value, unless the newest sample recorded at least 150 ms before release is
     * not the last one and was recorded more than 350 ms before release; then that older value wins.
     */
    fun resultAtRelease(timeMillis: Long): T? {
        if (samples.isEmpty()) return null

        val history = samples.toList()
        val olderIndex =
            history.indexOfLast { sample -> timeMillis - sample.timeMillis >= 150 }
        // Example: A at 0, B at 900, release at 1000; A is not last and 1000 ms old, so A wins.
        return if (olderIndex < 0 ||
            olderIndex >= history.lastIndex ||
            timeMillis - history[olderIndex].timeMillis <= 350
        ) {
            history.last().value
        } else {
            history[olderIndex].value
        }
    }
}
