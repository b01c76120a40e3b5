/*
 * The stored bytes of one inline image, read back as a fresh stream for every decode.
 */
package org.talrelix.terminal

import java.io.ByteArrayInputStream
import java.io.InputStream

class ImageBytes(private val data: ByteArray) {
    fun input(): InputStream = ByteArrayInputStream(data)
}
