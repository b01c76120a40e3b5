/*
 * Shapes rows whose scripts join or reorder (Arabic, Hebrew, Indic, Thai and the like) with the
 * platform's TextRunShaper, giving a ShapedLine of runs that the view draws in place of per-cell
 * text, each at its cells. script tells which code points need it.
 */
package org.talrelix.terminal

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.fonts.Font
import android.graphics.text.TextRunShaper
import androidx.compose.ui.graphics.toArgb
import java.text.Bidi

class TerminalShaping(private val paint: TerminalTextPaint) {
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
        // A terminal row keeps left-to-right paragraph order, so its text stays in the cells the
        // program put it in: "שלום abc" keeps the Hebrew word, reversed, in columns 0-3.
        val bidi = Bidi(text, start, null, 0, count, Bidi.DIRECTION_LEFT_TO_RIGHT)
        fun level(col: Int) = bidi.getLevelAt(offsets[col] - start)
        // A run starts at each lead cell whose bidi level or colour differs from the previous
        // lead cell's, so each run is shaped in one direction and drawn in one colour.
        val runs = mutableListOf(0)
        var previous = 0
        for (col in 1 until cells.size) {
            if (cells.width(col) == 0) continue
            if (level(col) != level(previous) || cells.foreground(col) != cells.foreground(previous)) runs += col
            previous = col
        }
        runs += cells.size
        val runLevels = ByteArray(runs.size - 1) { level(runs[it]).toByte() }
        val order: Array<Any> = Array(runLevels.size) { it }
        Bidi.reorderVisually(runLevels, 0, order, 0, runLevels.size)
        val clusters = List(runLevels.size) { run ->
            val from = offsets[runs[run]]
            val glyphs = TextRunShaper.shapeTextRun(text, from, offsets[runs[run + 1]] - from, 0, text.size, 0f, 0f, runLevels[run] % 2 == 1, paint)
            val batches = mutableListOf<GlyphBatch>()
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
            // A run wider than its cells is squeezed into them: 120 px of glyphs in 4 cells of
            // 24 px are drawn at 0.8.
            val columns = runs[run + 1] - runs[run]
            ShapedCluster(order.indexOf(run), columns, minOf(1f, columns * paint.cellWidth / glyphs.advance), batches.toTypedArray())
        }
        return ShapedLine(clusters)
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

/** A shaped row: its runs as clusters, in the row's logical order. */
class ShapedLine(val clusters: List<ShapedCluster>) {
    /**
     * Draws the row from [x]: each cluster at the cells its visual index gives it, in the colour of
     * its first cell.
     */
    fun draw(canvas: Canvas, x: Float, baseline: Float, cellWidth: Float, paint: Paint, cells: PackedCells) {
        var first = 0
        for (cluster in clusters) {
            val left = clusters.filter { it.visual < cluster.visual }.sumOf { it.columns }
            paint.color = cells.foreground(first).toArgb()
            val layer = canvas.save()
            canvas.translate(x + left * cellWidth, baseline)
            canvas.scale(cluster.scale, 1f)
            for (batch in cluster.batches) {
                canvas.drawGlyphs(batch.ids, 0, batch.positions, 0, batch.ids.size, batch.font, paint)
            }
            canvas.restoreToCount(layer)
            first += cluster.columns
        }
    }
}
