package com.telralix.cat.bomxray.maven

import org.eclipse.aether.artifact.Artifact
import org.eclipse.aether.resolution.ArtifactResult

/**
 * The resolved artifacts of a root, root first, each with its file.
 */
class ResolvedClasspath(val root: Artifact, result: List<ArtifactResult>) : Iterable<Artifact> {
  /**
   * Same order as the results, so root first when they come from ComponentResolver.
   */
  val artifacts: List<Artifact> = result.map { it.artifact }

  val size: Int get() = artifacts.size

  override fun iterator() = artifacts.iterator()
}
