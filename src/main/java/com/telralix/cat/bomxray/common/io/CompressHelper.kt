package com.telralix.cat.bomxray.common.io

import java.io.File
import java.util.zip.GZIPOutputStream

/**
 * Gzip compression of files.
 */
object CompressHelper {
  fun compressFile(input: File, output: File) {
    input.inputStream().use { source ->
      GZIPOutputStream(output.outputStream()).use { source.copyTo(it) }
    }
  }

  /**
   * The size saved, as a percent of the input's size.
   */
  fun compressPercent(input: File, output: File): Double {
    val size = input.length()
    // Empty input gives 0.0 rather than dividing by zero; 1000 bytes to 250 gives 75.0.
    return if (size == 0L) 0.0 else (size - output.length()) * 100.0 / size
  }
}
