/*
 * The kitty graphics protocol as the emulator hands it APC "G" strings: keys before ';', base64
 * payload after. a=t stores, a=T stores and places at the cursor, a=p places, a=d deletes; f=100 is
 * an encoded file and f=24/32 raw RGB/RGBA pixels (s x v), kept deflated; o=z payloads arrive
 * deflated, and a file's are inflated on arrival; m=1 says more chunks follow. Replies go back
 * through the emulator unless q silences them.
 */
package org.talrelix.terminal

import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Base64
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterOutputStream

class InlineImageProtocol internal constructor(
    private val emulator: TerminalEmulatorImpl,
    val store: ImageStore,
) {
    /** One upload in progress: [raw] when the payload is an uncompressed pixel stream. */
    class Upload(val raw: Boolean, val sink: OutputStream) {
        var received = 0L
    }

    private var keys: Map<Char, String> = emptyMap()
    private var upload: Upload? = null
    private var bytes = ByteArrayOutputStream()

    fun handle(command: String) {
        val chunk = command.substringBefore(';').split(',').mapNotNull {
            it.split('=', limit = 2).takeIf { kv -> kv.size == 2 && kv[0].length == 1 }?.let { kv -> kv[0][0] to kv[1] }
        }.toMap()
        // Later chunks carry only m (and q); the first chunk's keys hold for the whole upload.
        if (upload == null) keys = chunk
        val action = keys['a'] ?: "t"
        try {
            when (action) {
                "t", "T" -> receive(command.substringAfter(';', ""), chunk['m'] == "1")
                "p" -> { place(id()); reply("OK") }
                "d" -> delete()
            }
        } catch (e: RuntimeException) {
            upload = null
            reply(e.message?.takeIf { ':' in it } ?: "EINVAL:${e.message}")
        }
    }

    private fun id() = keys['i']?.toIntOrNull() ?: 0

    private fun receive(payload: String, more: Boolean) {
        val format = keys['f']?.toIntOrNull() ?: 32
        val current = upload ?: run {
            bytes = ByteArrayOutputStream()
            val raw = format != 100 && keys['o'] != "z"
            // A file is kept as the file itself, so one sent deflated is inflated as it arrives.
            val sink = if (raw) DeflaterOutputStream(bytes) else if (keys['o'] == "z" && format == 100) InflaterOutputStream(bytes) else bytes
            Upload(raw, sink).also { upload = it }
        }
        UploadCounter(current, this).write(Base64.getDecoder().decode(payload.trim()))
        if (more) return
        upload = null
        current.sink.close()
        val data = bytes.toByteArray()
        var width = keys['s']?.toIntOrNull() ?: 0
        var height = keys['v']?.toIntOrNull() ?: 0
        if (format == 100) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            width = bounds.outWidth; height = bounds.outHeight
        }
        require(width > 0 && height > 0 && format in setOf(24, 32, 100)) { "EINVAL:bad image size or format" }
        store.images[id()] = ImageFrame(source = ImageSource(ImageBytes(data), width, height, format), width = width, height = height)
        if (keys['a'] == "T") place(id())
        reply("OK")
    }

    /** Places image [image] at the cursor and moves the cursor below the rows it covers. */
    private fun place(image: Int) {
        val frame = requireNotNull(store.images[image]) { "ENOENT:no such image" }
        val columns = keys['c']?.toIntOrNull() ?: kotlin.math.ceil(frame.width / emulator.cellWidthPx).toInt()
        val rows = keys['r']?.toIntOrNull() ?: kotlin.math.ceil(frame.height / emulator.cellHeightPx).toInt()
        store.place(image, emulator.cursorLine, emulator.cursorCol, maxOf(1, columns), maxOf(1, rows))
        emulator.advanceLines(maxOf(1, rows))
    }

    private fun delete() {
        val what = keys['d'] ?: "a"
        store.delete(if (what.lowercase() == "i") id() else null, free = what.uppercase() == what)
    }

    /** q=1 drops OK replies, q=2 drops errors too; an image with no id gets no reply. */
    private fun reply(message: String) {
        val quiet = keys['q']?.toIntOrNull() ?: 0
        if (id() == 0 || quiet >= 2 || quiet == 1 && message == "OK") return
        emulator.reply("\u001b_Gi=${id()};$message\u001b\\")
    }
}
