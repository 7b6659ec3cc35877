package com.telralix.cat.bomxray.common.io

import java.io.FilterWriter
import java.io.Writer

/**
 * Passes everything on to the delegate and counts the UTF-8 bytes written.
 */
class ByteCountWriter(out: Writer) : FilterWriter(out) {
  var byteCount: Long = 0
    private set

  override fun write(c: Int) = write(charArrayOf(c.toChar()), 0, 1)

  override fun write(cbuf: CharArray, off: Int, len: Int) {
    out.write(cbuf, off, len)
    // Counted only after the delegate's write returns; for example "é" adds 2 and "€" adds 3.
    byteCount += String(cbuf, off, len).toByteArray(Charsets.UTF_8).size
  }

  override fun write(str: String, off: Int, len: Int) = write(str.toCharArray(), off, len)
}
