package org.talrelix.terminal

/**
 * Shaped glyph batches for one cluster, together with the number of columns it spans and the
 * scale it was shaped at.
 */
class ShapedCluster(
    val visual: Int,
    val columns: Int,
    val scale: Float,
    val batches: Array<GlyphBatch>,
) {
    /** Estimated size in bytes of this cluster and its glyph batches. */
    val bytes: Int = 48 + batches.sumOf { it.ids.size * 12 + 96 }
}
