/*
 * Mutable settings that MavenResolver reads once in its constructor, so changes made afterwards do
 * not reach a resolver already built. The two enums map to Aether's RepositoryPolicy string
 * constants through their value fields.
 */
package com.telralix.cat.bomxray.maven

import org.eclipse.aether.repository.RepositoryPolicy
import java.io.File
import java.net.URI

/**
 * Settings of the repository system session and of the remote repositories.
 */
class MavenResolverConfiguration {
  var sessionProperties: Map<String, Any> = emptyMap()

  /**
   * Each URL becomes one remote repository; when the set is empty, only the local repository is
   * searched.
   */
  var urls: Set<URI> = emptySet()

  var snapshotsEnabled = false

  var snapshotUpdatePolicy = DEFAULT_SNAPSHOT_UPDATE_POLICY

  var snapshotChecksumPolicy = DEFAULT_SNAPSHOT_CHECKSUM_POLICY

  /**
   * Must be assigned before a MavenResolver is created, or that constructor throws
   * UninitializedPropertyAccessException.
   */
  lateinit var repositoryDirectory: File

  var ignoreArtifactDescriptorRepositories = false

  companion object {
    val DEFAULT_SNAPSHOT_UPDATE_POLICY = RepositoryUpdatePolicy.DAILY

    val DEFAULT_SNAPSHOT_CHECKSUM_POLICY = RepositoryChecksumPolicy.WARN
  }
}

enum class RepositoryUpdatePolicy(val value: String) {
  NEVER(RepositoryPolicy.UPDATE_POLICY_NEVER),
  ALWAYS(RepositoryPolicy.UPDATE_POLICY_ALWAYS),
  DAILY(RepositoryPolicy.UPDATE_POLICY_DAILY),
}

enum class RepositoryChecksumPolicy(val value: String) {
  FAIL(RepositoryPolicy.CHECKSUM_POLICY_FAIL),
  WARN(RepositoryPolicy.CHECKSUM_POLICY_WARN),
  IGNORE(RepositoryPolicy.CHECKSUM_POLICY_IGNORE),
}
