/*
 * Builds, once at construction, the Aether objects that ComponentResolver uses for every request:
 * the repository system, a session with the local repository attached, and the remote repository
 * list. Field order matters, because the session's local repository manager and the remote list
 * both come from fields declared above them.
 */
package com.telralix.cat.bomxray.maven

import org.apache.maven.repository.internal.MavenRepositorySystemUtils
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.RepositorySystemSession
import org.eclipse.aether.repository.LocalRepository
import org.eclipse.aether.repository.RemoteRepository
import org.eclipse.aether.repository.RepositoryPolicy
import org.eclipse.aether.supplier.RepositorySystemSupplier

/**
 * The repository system, its session over the local repository directory, and the remote
 * repositories of the configuration.
 */
class MavenResolver(configuration: MavenResolverConfiguration) {
  val system: RepositorySystem = RepositorySystemSupplier().get()

  val session: RepositorySystemSession = MavenRepositorySystemUtils.newSession().apply {
    // JVM system properties become session system properties, and the configuration's map becomes
    // config properties.
    setSystemProperties(System.getProperties())
    setConfigProperties(configuration.sessionProperties)
    setIgnoreArtifactDescriptorRepositories(configuration.ignoreArtifactDescriptorRepositories)
    // Reads the lateinit repositoryDirectory, so it must be set before this constructor runs.
    localRepositoryManager = system.newLocalRepositoryManager(this, LocalRepository(configuration.repositoryDirectory))
  }

  /**
   * Ids follow the URL set's iteration order, e.g. two URLs give "remote-0" and "remote-1"; every
   * repository gets the same snapshot policy, while release policy stays at the builder default.
   */
  val repositories: List<RemoteRepository> = configuration.urls.mapIndexed { index, url ->
    val snapshots = with(configuration) {
      RepositoryPolicy(snapshotsEnabled, snapshotUpdatePolicy.value, snapshotChecksumPolicy.value)
    }
    RemoteRepository.Builder("remote-$index", "default", url.toString()).setSnapshotPolicy(snapshots).build()
  }
}
