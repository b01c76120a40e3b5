package org.talrelix.terminal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import java.io.IOException

/**
 * Immutable tree of image layers: a frame either decodes its own source, or paints a color fill,
 * then its background and then its foreground on top.
 */
internal data class ImageFrame(
    val source: ImageSource? = null,
    val background: ImageFrame? = null,
    val foreground: ImageFrame? = null,
    val x: Int = 0,
    val y: Int = 0,
    val width: Int,
    val height: Int,
    val color: Int = Color.TRANSPARENT,
    val replace: Boolean = false,
    val sourceRect: Rect? = null
) {
    val depth: Int = maxOf(background?.depth ?: 0, foreground?.depth ?: 0) + 1
    /**
     * Counts this frame plus every frame below it, summed as Long and capped at Int.MAX_VALUE, so
     * a subtree reached through many paths cannot overflow.
     */
    val operations: Int = ((background?.operations ?: 0).toLong() + 1 + (foreground?.operations ?: 0)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    private val consents: Set<ImageConsent> = buildSet {
        source?.consent?.let { add(it) }
        background?.let { addAll(it.consents) }
        foreground?.let { addAll(it.consents) }
    }
    /**
     * A consent that is not decided true blocks display; a tree with no source has no consents and
     * is allowed.
     */
    val displayAllowed: Boolean
        get() = consents.all { it.decision == true }

    /**
     * Uses an identity-based visited set, so a subframe shared by several parents is walked only
     * once.
     */
    fun sources(result: MutableSet<ImageSource>, visited: MutableSet<ImageFrame> = java.util.Collections.newSetFromMap(java.util.IdentityHashMap())) {
        if (!visited.add(this)) return
        source?.let { result.add(it) }
        background?.sources(result, visited)
        foreground?.sources(result, visited)
    }

    fun workingBytes(w: Int, h: Int): Long {
        if (source != null) {
            // Largest power-of-two subsample that still covers w x h
            var sample = 1
            // Example: a 1000x800 source for 200x150 stops at sample 4 (250x200), which needs
            // 400,000 bytes.
            while (source.width / (sample * 2) >= w && source.height / (sample * 2) >= h) sample *= 2
            val sourceWidth = ((source.width.toLong() + sample - 1) / sample)
            val sourceHeight = ((source.height.toLong() + sample - 1) / sample)
            return sourceWidth * sourceHeight * 8
        }
        val own = w.toLong() * h * 4L
        val fg = foreground?.let {
            // Scales the foreground size by the same w/width and h/height ratio that decode uses.
            val fw = maxOf(1, kotlin.math.ceil(it.width.toDouble() * w / width).toInt())
            val fh = maxOf(1, kotlin.math.ceil(it.height.toDouble() * h / height).toInt())
            it.workingBytes(fw, fh)
        } ?: 0L
        // Counts only the larger child, because decode recycles the background bitmap before it
        // decodes the foreground.
        return own + maxOf(background?.workingBytes(w, h) ?: 0L, fg)
    }

    @Throws(IOException::class)
    fun decode(w: Int, h: Int): Bitmap {
        // Throws IllegalStateException unless every consent in the tree is granted.
        check(displayAllowed) { "Inline image consent is required before decoding" }
        source?.let { return it.decode(w, h) }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        background?.decode(w, h)?.let { child ->
            canvas.drawBitmap(child, null, Rect(0, 0, w, h), paint)
            child.recycle()
        }
        foreground?.let { child ->
            val scaleX = w.toFloat() / width
            val scaleY = h.toFloat() / height
            val childBitmap = child.decode(
                maxOf(1, kotlin.math.ceil(child.width * scaleX).toInt()),
                maxOf(1, kotlin.math.ceil(child.height * scaleY).toInt())
            )
            // Converts sourceRect from the child's logical units into pixels of the decoded child
            // bitmap, using integer division.
            val source = sourceRect?.let { Rect(it.left * childBitmap.width / child.width, it.top * childBitmap.height / child.height, it.right * childBitmap.width / child.width, it.bottom * childBitmap.height / child.height) }
            val outputWidth = sourceRect?.width() ?: child.width
            val outputHeight = sourceRect?.height() ?: child.height
            // With SRC mode, foreground pixels overwrite the canvas, including transparent ones,
            // instead of blending.
            if (replace) paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            // Places the child at x,y in this frame's logical units, scaled to the output size.
            canvas.drawBitmap(childBitmap, source, RectF(x * scaleX, y * scaleY, (x + outputWidth) * scaleX, (y + outputHeight) * scaleY), paint)
            childBitmap.recycle()
        }
        return bitmap
    }
}
