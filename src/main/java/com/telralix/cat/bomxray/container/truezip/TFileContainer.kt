package com.telralix.cat.bomxray.container.truezip

import com.telralix.cat.bomxray.container.Container
import de.schlichtherle.truezip.file.TArchiveDetector
import de.schlichtherle.truezip.file.TFile
import de.schlichtherle.truezip.file.TFileInputStream
import de.schlichtherle.truezip.file.TVFS
import org.sonatype.goodies.packageurl.PackageUrl
import java.io.File

/**
 * A jar, zip, war or plain directory read through TrueZIP, archives nested inside included.
 */
class TFileContainer(private val file: File) : Container, Container.HasByteSize {
  override val id: String get() = file.path

  override val coordinates: PackageUrl? get() = null

  /**
   * Walks the plain file system, so an archive counts at its file size, not by its contents.
   */
  override val byteSize: Long get() = file.walkTopDown().filter { it.isFile }.sumOf { it.length() }

  override fun forEachClass(action: (ByteArray) -> Unit) {
    walk(TFile(file, DETECTOR), action)
  }

  private fun walk(file: TFile, action: (ByteArray) -> Unit) {
    if (file.isDirectory) {
      try {
        // A directory that cannot be listed throws here, and the finally still unmounts.
        file.listFiles()!!.forEach { walk(it, action) }
      } finally {
        // unmount each outermost archive, nested ones with it, so no file stays held
        if (file.isArchive && file.enclArchive == null) TVFS.umount(file)
      }
    } else if (file.name.endsWith(".class")) {
      TFileInputStream(file).use { action(it.readBytes()) }
    }
  }

  override fun toString() = id

  companion object {
    /**
     * Only these suffixes open as archives; any other archive is treated as a plain file and
     * skipped.
     */
    private val DETECTOR = TArchiveDetector("jar|zip|war")
  }
}
