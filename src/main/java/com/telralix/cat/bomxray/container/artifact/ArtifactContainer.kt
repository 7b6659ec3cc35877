/*
 * Wraps a resolved artifact: class reading and size come from a TFileContainer over the artifact's
 * file, while identity and package URL come from the artifact itself.
 */
package com.telralix.cat.bomxray.container.artifact

import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.truezip.TFileContainer
import com.telralix.cat.bomxray.maven.toPackageUrl
import org.eclipse.aether.artifact.Artifact
import org.sonatype.goodies.packageurl.PackageUrl

/**
 * The file of a resolved artifact, with the artifact's package URL as coordinates.
 */
class ArtifactContainer(private val artifact: Artifact) : Container, Container.HasByteSize {
  private val files = TFileContainer(artifact.file)

  override val id: String get() = artifact.toString()

  /**
   * Computed once at construction, unlike id and byteSize, which are derived again on each read.
   */
  override val coordinates: PackageUrl = artifact.toPackageUrl()

  override val byteSize: Long get() = files.byteSize

  override fun forEachClass(action: (ByteArray) -> Unit) = files.forEachClass(action)

  override fun toString() = id
}
