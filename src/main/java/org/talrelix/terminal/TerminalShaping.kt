/*
 * Shapes rows whose scripts join or reorder (Arabic, Hebrew, Indic, Thai and the like) with the
 * platform's TextRunShaper, giving a ShapedLine of glyph batches that the view draws in place of
 * per-cell text. script tells which code points need it.
 */
package org.talrelix.terminal

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.fonts.Font
import android.graphics.text.TextRunShaper
import java.text.Bidi

class TerminalShaping(private val paint: Paint) {
    /**
     * Shapes the row's chars offsets[0] until offsets[cells.size], using the chars around them as
     * context; the bidi arrays are accepted for callers that computed them.
     */
    fun shape(
        text: CharArray,
        offsets: IntArray,
        cells: PackedCells,
        logicalToVisual: IntArray? = null,
        visualToLogical: IntArray? = null,
        levels: ByteArray? = null,
        mirrors: IntArray? = null,
    ): ShapedLine {
        val start = offsets[0]
        val count = offsets[cells.size] - start
        // Each directional run is shaped on its own, in visual order: "abc שלום" shapes "abc "
        // left to right, then the Hebrew word right to left after it.
        val bidi = Bidi(text, start, null, 0, count, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        val order: Array<Any> = Array(bidi.runCount) { it }
        Bidi.reorderVisually(ByteArray(bidi.runCount) { bidi.getRunLevel(it).toByte() }, 0, order, 0, bidi.runCount)
        val batches = mutableListOf<GlyphBatch>()
        var x = 0f
        for (run in order.map { it as Int }) {
            val runStart = start + bidi.getRunStart(run)
            val glyphs = TextRunShaper.shapeTextRun(text, runStart, bidi.getRunLimit(run) - bidi.getRunStart(run), 0, text.size, x, 0f, bidi.getRunLevel(run) % 2 == 1, paint)
            // Consecutive glyphs of one font go into one batch.
            var first = 0
            for (i in 1..glyphs.glyphCount()) {
                if (i < glyphs.glyphCount() && glyphs.getFont(i) == glyphs.getFont(first)) continue
                val n = i - first
                batches += GlyphBatch(
                    IntArray(n) { glyphs.getGlyphId(first + it) },
                    FloatArray(n * 2) { if (it % 2 == 0) glyphs.getGlyphX(first + it / 2) else glyphs.getGlyphY(first + it / 2) },
                    glyphs.getFont(first),
                )
                first = i
            }
            x += glyphs.advance
        }
        return ShapedLine(listOf(ShapedCluster(0, cells.size, 1f, batches.toTypedArray())), x)
    }

    companion object {
        private val COMPLEX = setOf(
            Character.UnicodeScript.ARABIC, Character.UnicodeScript.HEBREW, Character.UnicodeScript.SYRIAC,
            Character.UnicodeScript.THAANA, Character.UnicodeScript.NKO, Character.UnicodeScript.DEVANAGARI,
            Character.UnicodeScript.BENGALI, Character.UnicodeScript.GURMUKHI, Character.UnicodeScript.GUJARATI,
            Character.UnicodeScript.ORIYA, Character.UnicodeScript.TAMIL, Character.UnicodeScript.TELUGU,
            Character.UnicodeScript.KANNADA, Character.UnicodeScript.MALAYALAM, Character.UnicodeScript.SINHALA,
            Character.UnicodeScript.THAI, Character.UnicodeScript.LAO, Character.UnicodeScript.TIBETAN,
            Character.UnicodeScript.MYANMAR, Character.UnicodeScript.KHMER, Character.UnicodeScript.MONGOLIAN,
        )

        /** Non-zero (the script's ordinal + 1) when [cp] belongs to a script that needs shaping. */
        fun script(cp: Int): Int {
            val script = runCatching { Character.UnicodeScript.of(cp) }.getOrNull() ?: return 0
            return if (script in COMPLEX) script.ordinal + 1 else 0
        }
    }
}

/** Glyph ids with their x,y pairs, all in one [font]. */
class GlyphBatch(val ids: IntArray, val positions: FloatArray, val font: Font)

/** A shaped row: its clusters and the total advance in pixels at the size it was shaped. */
class ShapedLine(val clusters: List<ShapedCluster>, val advance: Float) {
    /** Draws the row from [x], squeezed into [width] when the shaped text is wider. */
    fun draw(canvas: Canvas, x: Float, baseline: Float, width: Float, paint: Paint) {
        val layer = canvas.save()
        canvas.translate(x, baseline)
        if (advance > width && advance > 0f) canvas.scale(width / advance, 1f)
        for (cluster in clusters) for (batch in cluster.batches) {
            canvas.drawGlyphs(batch.ids, 0, batch.positions, 0, batch.ids.size, batch.font, paint)
        }
        canvas.restoreToCount(layer)
    }
}
