/*
 * Immutable bundle of a top value, image slices, cell dimensions, a timestamp and an attached
 * flag.
 */
package org.talrelix.terminal

data class ImageViewport(
    val top: Int,
    val slices: List<ImageSlice>,
    val cellWidth: Float,
    val cellHeight: Float,
    val now: Long,
    val attached: Boolean = true,
)
