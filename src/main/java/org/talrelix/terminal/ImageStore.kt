/*
 * Keeps the images a program sent and where they are placed. A placement is anchored to an
 * absolute line (scrolled-off lines plus screen row), so it moves with the text. The view asks for
 * the visible slices, reports them back through updateViewport, and draws each from bitmap(); a
 * decoded bitmap is kept only while its placement stays in the viewport.
 */
package org.talrelix.terminal

import android.graphics.Bitmap

class ImageStore {
    /** Upload ceilings: raw pixel streams by pixel count (4 bytes each), other payloads by bytes. */
    data class Limits(val maxPixels: Long = 4096L * 4096, val uploadBytes: Long = 32L * 1024 * 1024)

    internal class Placement(val id: Long, val image: Int, val line: Long, val column: Int, val columns: Int, val rows: Int)

    var limits = Limits()
    internal val images = HashMap<Int, ImageFrame>()
    internal val placements = mutableListOf<Placement>()
    /** Per placement, the size asked for and the bitmap decoded for it. */
    private val decoded = HashMap<Long, Pair<Long, Bitmap>>()
    private var nextPlacement = 1L

    internal fun place(image: Int, line: Long, column: Int, columns: Int, rows: Int) {
        placements += Placement(nextPlacement++, image, line, column, columns, rows)
    }

    /** Removes the placements of [image], or all of them when it is null; [free] drops the image data too. */
    internal fun delete(image: Int?, free: Boolean) {
        placements.removeAll { image == null || it.image == image }
        if (free) if (image == null) images.clear() else images.remove(image)
    }

    /** Placements that overlap the [rows] lines starting at absolute line [topLine]. */
    fun slices(topLine: Long, rows: Int): List<ImageSlice> = placements
        .filter { it.line < topLine + rows && it.line + it.rows > topLine && it.image in images }
        .map { ImageSlice(it.id, it.column, (it.line - topLine).toInt(), it.columns, it.rows) }

    /** Drops decoded bitmaps of placements that left the viewport, and all of them once detached. */
    fun updateViewport(viewport: ImageViewport) {
        val visible = if (viewport.attached) viewport.slices.map { it.placement }.toSet() else emptySet()
        decoded.keys.filter { it !in visible }.forEach { decoded.remove(it)?.second?.recycle() }
    }

    /** The slice's image decoded for [width] x [height] pixels, or null when it cannot be shown. */
    fun bitmap(slice: ImageSlice, width: Int, height: Int): Bitmap? {
        val size = width.toLong() shl 32 or height.toLong()
        decoded[slice.placement]?.takeIf { it.first == size }?.let { return it.second }
        val placement = placements.firstOrNull { it.id == slice.placement } ?: return null
        val frame = images[placement.image]?.takeIf { it.displayAllowed } ?: return null
        return runCatching { frame.decode(width, height) }.getOrNull()?.also { decoded.put(slice.placement, size to it)?.second?.recycle() }
    }

    fun clear() {
        placements.clear()
        images.clear()
        decoded.values.forEach { it.second.recycle() }
        decoded.clear()
    }
}
