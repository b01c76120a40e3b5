/*
 * Counts each byte written for an upload and forwards it to the upload's sink, failing once the
 * count passes the limit.
 */
package org.talrelix.terminal

import java.io.OutputStream

class UploadCounter(
  val upload: InlineImageProtocol.Upload,
  private val protocol: InlineImageProtocol,
) : OutputStream() {
  override fun write(value: Int) {
    // The count rises before the check, so the byte that goes over the limit is rejected and never
    // reaches the sink.
    upload.received++
    require(
      upload.received <= if (upload.raw) protocol.store.limits.maxPixels * 4L else protocol.store.limits.uploadBytes,
    ) { "E2BIG:pixel stream exceeds limit" }
    upload.sink.write(value)
  }
}
