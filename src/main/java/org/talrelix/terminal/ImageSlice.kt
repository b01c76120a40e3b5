/*
 * The visible part of one image placement, in screen cells: [row] is the screen row of the
 * image's top, negative when its upper rows have scrolled above the view.
 */
package org.talrelix.terminal

data class ImageSlice(
    val placement: Long,
    val column: Int,
    val row: Int,
    val columns: Int,
    val rows: Int,
)
