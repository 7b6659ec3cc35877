package com.telralix.cat.bomxray.cli

import java.io.File
import java.io.FilterReader
import java.io.FilterWriter
import java.io.Reader
import java.io.Writer

/**
 * Opens sources and targets by name; "-" means stdin or stdout, which closing leaves open.
 */
object IoHelper {
  fun openSource(name: String): Reader =
    if (name == "-") {
      object : FilterReader(System.`in`.reader()) {
        /**
         * Does nothing, so closing this reader leaves stdin open for later reads.
         */
        override fun close() {}
      }
    } else {
      File(name).reader()
    }

  fun openTarget(name: String): Writer =
    if (name == "-") {
      object : FilterWriter(System.out.writer()) {
        /**
         * Only flushes, since closing would close System.out for the rest of the process.
         */
        override fun close() = flush()
      }
    } else {
      File(name).writer()
    }
}
