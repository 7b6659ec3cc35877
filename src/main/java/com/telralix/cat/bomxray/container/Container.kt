package com.telralix.cat.bomxray.container

import org.sonatype.goodies.packageurl.PackageUrl

/**
 * A source of class files.
 */
interface Container {
  val id: String

  /**
   * The package URL of the container, when it has one.
   */
  val coordinates: PackageUrl?

  /**
   * Calls the action with the bytes of every class file in the container.
   */
  fun forEachClass(action: (ByteArray) -> Unit)

  /**
   * Implemented by containers that can report their total size in bytes.
   */
  interface HasByteSize {
    val byteSize: Long
  }
}
