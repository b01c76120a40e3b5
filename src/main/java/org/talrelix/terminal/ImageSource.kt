/*
 * Wraps one inline image's bytes, size and pixel format, and decodes it into a Bitmap near a
 * requested size. Decoding first checks consent, then picks a subsampling step. Encoded files go
 * to BitmapFactory, and deflated raw pixels are unpacked here.
 */
package org.talrelix.terminal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.InputStream
import java.util.zip.InflaterInputStream

data class ImageSource(
    val bytes: ImageBytes,
    val width: Int,
    val height: Int,
    val format: Int = 100,
    val mime: String? = null,
    val frameCount: Int = 1,
    val consent: ImageConsent? = null,
) {
    // Format 100 is an encoded image file; other formats are deflated raw pixel data.
    fun stream(): InputStream = if (format == 100) bytes.input()
    else InflaterInputStream(bytes.input())

    fun decode(targetWidth: Int, targetHeight: Int): Bitmap {
        check(displayAllowed) { "Inline image consent is required before decoding" }
        // Largest power-of-two subsampling that still keeps the image at least the target size.
        var sample = 1
        // Example: an 800x600 image with a 200x100 target doubles the step to 2, then to 4, and
        // stops there because 800/8 = 100 is below 200.
        while (width / (sample * 2) >= targetWidth && height / (sample * 2) >= targetHeight) {
            sample *= 2
        }
        return if (format == 100) stream().use { input ->
            BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply {
                inSampleSize = sample
            }) ?: throw IllegalArgumentException("EINVAL:invalid image")
        } else {
            // Rounding up leaves room for every kept column: a width of 5 with a sample of 2 keeps
            // x = 0, 2 and 4, which gives 3 columns.
            val outWidth = (width + sample - 1) / sample
            val outHeight = (height + sample - 1) / sample
            val pixels = IntArray(outWidth * outHeight)
            stream().buffered(4096).use { input ->
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        val red = input.read()
                        val green = input.read()
                        val blue = input.read()
                        // Format 32 carries an alpha byte per pixel; otherwise pixels are opaque.
                        val alpha = if (format == 32) input.read() else 255
                        require(red >= 0 && green >= 0 && blue >= 0 && alpha >= 0) {
                            "EINVAL:short pixel data"
                        }
                        // Every pixel is read so the stream stays aligned, but only every
                        // sample-th row and column is stored.
                        if (x % sample == 0 && y % sample == 0) {
                            pixels[(y / sample) * outWidth + x / sample] =
                                (alpha shl 24) or (red shl 16) or (green shl 8) or blue
                        }
                    }
                }
                // The data must end exactly after width times height pixels.
                require(input.read() == -1) { "EINVAL:excess pixel data" }
            }
            Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * With no consent object, display is allowed. Otherwise only an explicit true decision allows
     * it.
     */
    val displayAllowed: Boolean get() = consent == null || consent.decision == true
}
