package com.telralix.cat.bomxray.container

import com.telralix.cat.bomxray.skeleton.SkeletonClass
import org.sonatype.goodies.packageurl.PackageUrl

/**
 * The inspected classes of one container.
 */
open class SkeletonContainer(
  val id: String,
  val uri: PackageUrl?,
  val classes: List<SkeletonClass>,
) {
  val coordinates: PackageUrl? get() = uri

  /**
   * Shows the package URL when there is one, else the id; a PhantomContainer prints "phantoms".
   */
  override fun toString() = uri?.toString() ?: id
}

/**
 * Holds the phantom classes: referenced, but in no container.
 */
class PhantomContainer(classes: List<SkeletonClass>) : SkeletonContainer("phantoms", null, classes)
